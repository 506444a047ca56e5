/*
 * Serializable value pairing a state name with its abbreviation, with equality and hashing over
 * both fields.
 */
package net.midario.tmframework.model

import kotlinx.serialization.Serializable

@Serializable
class TMState(
    val name: String,
    val abbreviation: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TMState) return false

        if (name != other.name) return false
        if (abbreviation != other.abbreviation) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + abbreviation.hashCode()
        return result
    }

    /**
     * Abbreviation comes first; e.g. "TX" and "Texas" give "TX - Texas".
     */
    override fun toString(): String = "$abbreviation - $name"

}
