/*
 * Describes a truck-stop service with a key, names and two sort orders. Services sort by category
 * order first and then by order within the category. They can be filtered by display name and
 * matched against a fixed set of category labels through ServiceType.
 */
package com.peldalio.fuelbookcore.model

import com.peldalio.fuelbookshared.model.IFilterable
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject

import java.util.Date

/**
 * All details about a truck related service. Mostly only the name, and its service_category.
 */
class TMService : KHLoudBaseObject, Comparable<TMService>, IFilterable {
    override var khEntityName = "TMService"
    /// Conformed to KHLoudBaseObject
    override var id = -1L
    override var timeCreated = Date()
    override var timeChanged = Date()
    override var isDeleted: Boolean = false


    var key: String? = null
        private set
    var name: String? = null
        private set
    var displayName: String? = null
        private set
    var sortOrder: Int = 0
        private set
    var categorySortOrder: Int = 0
        private set
    var serviceCategory: String? = null
        private set

    enum class ServiceType constructor(private val _name: String) {
        GENERAL("General"),
        TRUCK("Truck"),
        FOOD("Food");

        fun getName(): String = _name

        /**
         * Matching is exact and case-sensitive on the label, so "Food" matches FOOD but "food"
         * gives null, as does a null name.
         */
        fun getServiceTypeForServiceName(name: String?): ServiceType? {
            if (name != null)
                for (type in ServiceType.values()) {
                    if (name == type.getName())
                        return type
                }
            return null
        }

        override fun toString(): String {
            return _name
        }
    }

    override fun compareTo(other: TMService): Int {
        // Category order decides first, and only ties fall through to sortOrder. For example,
        // categories 1 and 2 give -1, while equal categories with sort orders 5 and 3 give 2.
        val compare = categorySortOrder - other.categorySortOrder
        return if (compare == 0) {
            sortOrder - other.sortOrder
        } else compare
    }
    override fun displayName(): String {
        // A null or blank displayName falls back to name, and to "" when name is also missing.
        return if (displayName == null || displayName!!.isBlank()) name ?: return "" else displayName ?: ""
    }

    /// The displayable name for the list view
    override fun filterableDisplayName(): String {
        return displayName()
    }

    fun isServiceOfType(serviceType: ServiceType?): Boolean {
        // Compares the stored category string to the type's label, so a null serviceType or a null
        // category never matches.
        return serviceType != null && serviceCategory == serviceType.getName()
    }
}
