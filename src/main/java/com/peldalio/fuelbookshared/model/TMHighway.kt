package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.controller.HighwayController

/**
 * type is the HighwayController.HighwayType the highway was listed under.
 */
class TMHighway(val name: String, val type: Enum<*>) : IFilterable {
    /**
     * A highway with the same name under a different type is a different entry.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TMHighway) {
            return name == other.name && type == other.type
        }
        return false
    }

    override fun hashCode(): Int = 31 * name.hashCode() + type.hashCode()

    override fun filterableDisplayName(): String {
        return name
    }

    override fun toString(): String = name

    /** The adapters read the type under this name. */
    fun getHighwayType(): HighwayController.HighwayType = type as HighwayController.HighwayType
}
