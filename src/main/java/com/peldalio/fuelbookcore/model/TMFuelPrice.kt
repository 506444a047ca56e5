/*
 * Wraps one fuel price record for the TMPrice interface. The best price for each fuel is returned
 * as stored, while the retail price, distance and user position come from the attached location.
 * Savings are the retail price minus the diesel best price, and they decide isInNetwork, so a
 * missing location makes the retail price zero. Whether prices are hidden is left to the discount
 * program. Both date helpers read timeLastUpdated, and every stored property has a private setter.
 */
package com.peldalio.fuelbookcore.model

import android.graphics.Color
import util.FMUtilities
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TMFuelPrice : TMPrice {

    var bestPrice = 0.0
        private set
    var pathwayLabel: String? = null
        private set

    private fun isColorDark(color: Int): Boolean {
        // The weights sum to one, so darkness runs from 0 to 1: white (255,255,255) gives 0 and
        // black gives 1, and at 0.5 or more the color counts as dark.
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.5 // dark color
    }

    override var isDeleted = false
    override var khEntityName = "TMFuelPrice"
    override var id = -1L
    override var timeChanged = Date()
    override var timeCreated = Date()
    var amountForCostPlus = 0.0
        private set
    var timeLastUpdated: Date? = null
        private set
    var type: String? = null
        private set
    var bestPriceLessIFTA = 0.0
        private set
    var amountForRetailLess = 0.0
        private set
    var bestPriceCNG = 0.0
        private set
    var bestPriceDEF = 0.0
        private set
    var bestPriceGasoline = 0.0
        private set
    var bestPriceLNG = 0.0
        private set
    var isAllLocationsPrice = false
        private set
    var discountProgram: TMDiscountProgram? = null
        private set
    var location: TMLocation? = null
        private set

    override val fuelPriceAmount: Double?
        get() = bestPrice
    override val fuelPriceRetail: Double
        get() = location?.fuelPriceRetail ?: 0.0
    override val fuelPriceAmountLessIFTA: Double?
        get() = bestPriceLessIFTA
    override val fuelPriceLNG: Double
        get() = bestPriceLNG
    override val fuelPriceCNG: Double
        get() = bestPriceCNG
    override val fuelPriceDEF: Double
        get() = bestPriceDEF
    override val fuelPriceGas: Double
        get() = bestPriceGasoline
    override val fuelPriceDiesel: Double
        get() = bestPrice

    override val fuelPriceLocation: TMLocation?
        get() = location
    override val fuelPriceSavings: Double
        get() {
            val retail = location?.fuelPriceRetail ?: 0.0
            // For example, a retail price of 3.50 and a best price of 3.20 give 0.30; with no
            // location the retail price is 0.0, so savings become -bestPrice.
            return retail - bestPrice
        }

    override val fuelPriceSavingsAsString: String
        get() {
            return FMUtilities.getStringFromDouble(fuelPriceSavings, 3)
        }

    override val stringDateForLastFuelPriceUpdate: String
        get() {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = timeLastUpdated
            // The zone is set after the instant, so the instant stays fixed and only its fields
            // are read in New York time; showDateInRed keeps the device's default zone.
            calendar.timeZone = TimeZone.getTimeZone("America/New_York")
            return formatLastFuelDate(calendar)
        }

    fun setUserLatitudeAndLongitude(latitude: Double, longitude: Double) {
        if (location != null)
            location?.setUserLatLng(latitude, longitude)
    }

    override fun showDateInRed(): Boolean {
        val cal = Calendar.getInstance()
        cal.time = timeLastUpdated
        return shouldAnnotateDateInRed(cal)
    }

    override fun hideFuelPrices(): Boolean {
        // Returns the program's hidePrices only when neither it nor the program is null; the
        // returns inside apply leave the whole method.
        discountProgram?.apply {
            hidePrices?.apply {
                return this
            }
        }

        return false
    }

    override fun formatLastFuelDate(calendar: Calendar?): String {
        return super.formatLastFuelDate(calendar)
    }

    //function to check if the color for this catchy pathway label is a dark one or a light one
    var pathwayColorCodeForCells: String? = null
        private set
    val isPathwayCodeForCellDark: Boolean
        get() {
            pathwayColorCodeForCells?.apply {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                return isColorDark(Color.parseColor(this))
            }
            return false
        }

    companion object {
        private const val DEFAULT_DISTANCE_STRING = "N/A"
        private val DEFAULT_DISTANCE = Double.NaN
    }

    override fun displayName(): String {
        return "fuelprice"
    }

    override fun isLocation() = false
    override fun distanceAsDouble(): Double? {
        location?.apply {
            return distanceAsDouble()
        }

        return DEFAULT_DISTANCE
    }

    override fun distanceAsString(): String? {
        location?.apply {
            // A null string from the location also falls back to N/A.
            val distance = distanceAsString()
            distance?.apply {
                return this
            }
        }

        return DEFAULT_DISTANCE_STRING
    }

    override fun isInNetwork() = fuelPriceSavings > 0
}
