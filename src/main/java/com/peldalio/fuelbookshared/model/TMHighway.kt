package com.peldalio.fuelbookcore.model

class TMHighway(val name: String, val type: TMHighways.HighwayType) : IFilterable {
    /**
     * A highway with the same name under a different type is a different entry.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TMHighway) {
            return name == other.name && type == other.type
        }
        return false
    }

    override fun filterableDisplayName(): String {
        return name
    }
}
