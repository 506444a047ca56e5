/*
 * Serializable chain entity that holds an id, a deletion flag, two timestamps, a type tag and two
 * optional strings. Both timestamps are serialized through TimestampSerializer. Equality and
 * hashing cover all seven properties, and toString falls back to a placeholder when name is null.
 */
package net.midario.tmframework.model

import g6.Timestamp
import kotlinx.serialization.Serializable
import m6.TimestampSerializer
import z6.BaseEntity

@Serializable
class TMChain(
    override val id: Long,
    override val isDeleted: Boolean = false,
    @Serializable(with = TimestampSerializer::class)
    override val timeChanged: Timestamp? = null,
    @Serializable(with = TimestampSerializer::class)
    override val timeCreated: Timestamp? = null,
    override val type: String = "TMChain",
    var name: String? = null,
    var stringURLForMapPinIcon: String? = null
) : BaseEntity() {

    /**
     * Two chains are equal only when every constructor property matches, so assigning name or the
     * icon URL changes equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TMChain) return false

        if (id != other.id) return false
        if (isDeleted != other.isDeleted) return false
        if (timeChanged != other.timeChanged) return false
        if (timeCreated != other.timeCreated) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (stringURLForMapPinIcon != other.stringURLForMapPinIcon) return false

        return true
    }

    /**
     * Hashes the same seven properties as equals, with a multiplier of 31 and 0 for each null.
     * Because name and stringURLForMapPinIcon are var, changing either one after the chain is put
     * in a hash set or used as a map key strands that entry.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + (timeChanged?.hashCode() ?: 0)
        result = 31 * result + (timeCreated?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (stringURLForMapPinIcon?.hashCode() ?: 0)
        return result
    }

    override fun toString() = name ?: "(Unknown Chain)"

}
