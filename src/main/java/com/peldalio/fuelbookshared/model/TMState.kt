package com.peldalio.fuelbookshared.model

/**
 * Class for State Objects i.e. {@link TMState} abbreviation Fl - {@link TMState} name - Florida type US
 */
open class TMState(val name: String, val abbreviation: String, val type: Enum<*>) : IFilterable {

    /** type is StateController.StateType: US or CANADA. */
    fun isUs(): Boolean = type.name == "US"

    fun isCanada(): Boolean = type.name == "CANADA"

    fun getAbbrevitation(): String = abbreviation

    /** Equal only when both name and abbreviation match. */
    override fun equals(other: Any?): Boolean =
        other is TMState && name == other.name && abbreviation == other.abbreviation

    override fun hashCode(): Int = 31 * name.hashCode() + abbreviation.hashCode()

    /** Abbreviation first, e.g. "OH - Ohio". */
    override fun toString(): String = "$abbreviation - $name"

    override fun filterableDisplayName(): String {
        // Produces e.g. "FL — Florida", with an em dash separator.
        return String.format("%s — %s", abbreviation, name)
    }
}
