/*
 * Turns one price record into display-ready strings, counts and visibility flags for a list cell.
 * It picks which price to show from the search fuel type and whether IFTA sorting is on. Every
 * getter recomputes from the wrapped price on each access, so nothing is cached and results follow
 * the record if it changes. Missing amounts are formatted as 0.0. The shouldShow checks decide
 * whether a cell shows savings, parking or the pathway badge at all.
 */
package com.peldalio.fuelbookcore.model

import android.graphics.Color

import common.PriceFormatter

import preferences.PreferenceStore

import pricing.isPriceHidden

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.midario.tmframework.model.TMFuelPrice
import net.midario.tmframework.model.TMPriceInterface
import net.midario.tmframework.model.TMSearchType

/**
 * Convenience class for UI-specific formatting and calculation from an {@link TMPriceInterface} instance.
 */
class TMPriceUIHelper(val price: TMPriceInterface, val iftaSorting: Boolean, val searchFuelType: TMSearchType) {
    private val DECIMAL_PRECISION = 3

    val pathwayColor: Int?
        get() {
            // Only a TMFuelPrice carries a pathway color code. Color.parseColor throws
            // IllegalArgumentException when the code is not a color string it can parse, such as
            // "#RRGGBB".
            return if (price is TMFuelPrice && price.pathwayColorCodeForCells != null)
                Color.parseColor(price.pathwayColorCodeForCells)
            else
                null
        }


    val countForParkingSpots: Int
        get() = price.fuelPriceLocation()?.parkingSpots ?: 0

    val countForPrimeParkingSpots: Int
        get() = price.fuelPriceLocation()?.parkingSpotsForReserved ?: 0

    val lessIftaPriceString: String?
        get() = PriceFormatter.format(price.fuelPriceAmountLessIFTA() ?: 0.0, DECIMAL_PRECISION)

    val locationNumber: String?
        get() {
            val storeName = price.fuelPriceLocation()?.name
            // A null name leaves the index at 0, and the check below then returns null. A name
            // without "#" gives -1 and is returned whole. For example, "Stop #412" yields "412".
            val postLocationIndex = storeName?.indexOf("#") ?: 0
            return if (storeName != null && postLocationIndex != -1) storeName.substring(postLocationIndex + 1) else storeName
        }

    val priceString: String?
        get() {
            // EV searches and hidden prices show no price at all, before any fuel-type branch is
            // tried.
            if (searchFuelType == TMSearchType.ev || price.isPriceHidden()) {
                return null
            }
            // Gas searches always show the gas price. Otherwise IFTA sorting picks the price less
            // IFTA, and the default is the plain amount from priceWithSavings.
            return when {
                searchFuelType == TMSearchType.gas -> PriceFormatter.format(price.fuelPriceGas() ?: 0.0, DECIMAL_PRECISION)
                iftaSorting -> PriceFormatter.format(price.fuelPriceAmountLessIFTA() ?: 0.0, DECIMAL_PRECISION)
                else -> priceWithSavings
            }

        }

    val pathwayLabelString: String?
        get() = when (price) {
            is TMFuelPrice -> price.pathwayLabel
            else -> null
        }

    val priceWithSavings: String
        get() = PriceFormatter.format(price.fuelPriceAmount() ?: 0.0, DECIMAL_PRECISION)

    val retailPriceString: String?
        get() {
            // Gas searches show the gas price as retail, the same value priceString gives for gas.
            if (searchFuelType == TMSearchType.gas) {
                return PriceFormatter.format(price.fuelPriceGas() ?: 0.0, DECIMAL_PRECISION)
            }
            return PriceFormatter.format(price.fuelPriceRetail() ?: 0.0,
                    DECIMAL_PRECISION)
        }

    val savingsPriceString: String?
        get() {
            val savings = price.fuelPriceSavings() ?: 0.0
            // Savings are formatted only when shouldShowSavings passes; otherwise null is returned
            // so the cell can leave the field out.
            return if (shouldShowSavings()) PriceFormatter.format(savings,
                    DECIMAL_PRECISION) else null
        }

    val timeLastUpdatedAsString: String
        get() {
            // A new formatter is built on each read with Locale.US, so the month abbreviation is
            // always English, followed by the day and a four-digit year.
            val printableDateFormat: DateFormat = SimpleDateFormat("MMM d, yyyy",
                    Locale.US)
            val updatedDate = Date()
            // The !! throws NullPointerException when the record has no update time, so this
            // should only be read when one exists.
            updatedDate.setTime(price.fuelPriceTimeLastUpdated()!!.toMillis())
            return printableDateFormat.format(updatedDate)
        }

    fun isPathwayColorDark(): Boolean {
        val pathwayColor = pathwayColor
        var isDark = false
        val lightnessFraction: Double

        // For a given color: mathematically this are ranges from the least lightness (0 for black) to the most (1 for white)
        lightnessFraction = 1 - (0.299 * Color.red(pathwayColor ?: 0) + 0.587 * Color.green(pathwayColor ?: 0) + 0.114 * Color.blue(pathwayColor ?: 0)) / 255

        // Values of 0.5 or more, the darker half of the range, mark the color as dark.
        if (lightnessFraction >= 0.5) {
            isDark = true
        }
        return isDark
    }

    fun shouldShowParkingSpots(): Boolean {
        val parks: Int = price.fuelPriceLocation()?.parkingSpots ?: 0
        return parks > 0
    }

    fun shouldShowPathway(): Boolean {
        return price is TMFuelPrice && price.pathwayColorCodeForCells != null
    }

    fun shouldShowPrimeParkingSpots(): Boolean {
        val parks = price.fuelPriceLocation()?.parkingSpotsForReserved ?: 0
        return parks > 0
    }

    fun shouldShowSavings(): Boolean {
        // Savings show only for diesel searches and only above 0.001, so savings of 0.001 or less
        // count as none. The price must also not be hidden, and the "shouldHideFuelPrice"
        // preference must be off; it is treated as false when unset.
        return searchFuelType == TMSearchType.diesel && (price.fuelPriceSavings() ?: 0.0) > 0.001 && !price.isPriceHidden() && !PreferenceStore.sharedPreferences().getBoolean("shouldHideFuelPrice", false)
    }
}
