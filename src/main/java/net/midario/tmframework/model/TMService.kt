/*
 * Serializable entity holding a service's id, deletion flag, timestamps, name fields and private
 * sort and grouping fields. Equality and hashing use every constructor property, including the
 * private ones, and toString shows the most readable name available.
 */
package net.midario.tmframework.model

import entity.BaseEntity
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
class TMService(
    override val id: Long,
    override val isDeleted: Boolean = false,
    override val timeChanged: Instant? = null,
    override val timeCreated: Instant? = null,
    override val type: String = "TMService",
    val name: String? = null,
    private val key: String? = null,
    private val sortOrder: Int = 0,
    private val group: String? = null,
    val displayName: String? = null,
    private val sortName: String? = null,
) : BaseEntity() {
    /**
     * Falls back in order: displayName, then name, then BaseEntity's string; e.g. displayName null
     * and name "Fuel" gives "Fuel".
     */
    override fun toString(): String = displayName ?: name ?: super.toString()

    /**
     * Two services with the same id still differ if any field differs, including private key,
     * sortOrder, group or sortName.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TMService) return false

        if (id != other.id) return false
        if (isDeleted != other.isDeleted) return false

        if (timeChanged != other.timeChanged) return false

        if (timeCreated != other.timeCreated) return false

        if (type != other.type) return false
        if (name != other.name) return false
        if (key != other.key) return false
        if (sortOrder != other.sortOrder) return false
        if (group != other.group) return false
        if (displayName != other.displayName) return false
        if (sortName != other.sortName) return false

        return true
    }

    /**
     * Folds the same fields as equals, in the same order, with nulls counting as 0, so equal
     * objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isDeleted.hashCode()

        result = 31 * result + (timeChanged?.hashCode() ?: 0)

        result = 31 * result + (timeCreated?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (key?.hashCode() ?: 0)
        result = 31 * result + sortOrder.hashCode()
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (sortName?.hashCode() ?: 0)
        return result
    }
}
