/*
 * Holds a discount program's settings: display flags, color codes, fuel-type switches, a logo
 * asset and a sort-order name. Outside code can read these fields but cannot assign them, since
 * their setters are private. displayName falls back to an empty string when name is null, and
 * defaultSortOrderOrdinal turns the stored sort-order text into a number.
 */
package com.peldalio.fuelbookcore.model

import khloud.KHLoudBaseObject
import java.util.Date

class TMDiscountProgram : KHLoudBaseObject {
    var allowsServiceOption = false
        private set
    var code: String? = null
        private set
    var colorCodeForCells: String? = null
        private set
    var colorCodeForHeader: String? = null
        private set
    var defaultSortOrderEnumValue: String? = null
        private set
    /**
     * The three fuel-type flags are nullable Booleans, so null is a third state apart from true
     * and false.
     */
    var enableFuelTypeDiesel: Boolean? = null
        private set
    var enableFuelTypeEV: Boolean? = null
        private set
    var enableFuelTypeGas: Boolean? = null
        private set
    var hideMarket = false
        private set
    var hidePrices = false
        private set
    var hideRankingLabel = false
        private set
    var hideRoutes = false
        private set
    var includePricesForAllLocations = false
        private set
    override var isDeleted = false
    var logo: KHAsset? = null
        private set
    var name: String? = null
        private set
    var tChekSiteType: String? = null
        private set
    var type: String? = null
        private set
    var usDotNumber: String? = null
        private set
    var useDefaultColors = false
        private set
    /**
     * id starts at -1, and both timestamps start at the moment the object is built.
     */
    override var id = -1L
    override var khEntityName = ""
        set(khEntityName) {
            field = khEntityName
        }
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()

    override fun displayName(): String {
        return name ?: ""
    }

    /**
     * Maps the sort-order text to an index: "BY_DISTANCE" gives 1 and "LESS_IFTA" gives 2, while
     * "BY_PRICE", null and any other text all reach the final return and give 0.
     */
    val defaultSortOrderOrdinal: Int
        get() {
            when (defaultSortOrderEnumValue) {
                "BY_PRICE" -> Unit
                "BY_DISTANCE" -> return 1
                "LESS_IFTA" -> return 2
            }
            return 0
        }
}
