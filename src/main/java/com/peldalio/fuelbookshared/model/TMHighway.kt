/*
 * A highway name paired with its type that shows in filterable lists by its name; equality and
 * hashing use both name and type, so one name under two types counts as two highways.
 */
package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.controller.HighwayController

class TMHighway(val name: String, val type: HighwayController.HighwayType) : IFilterable {
    fun getHighwayType(): HighwayController.HighwayType = type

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
}
