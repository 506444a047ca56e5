/*
 * Contract for a priced location: coordinates, several fuel price figures, a last-update time and
 * the linked location. Only isOutdated has a body, and it derives staleness from the last-update
 * time alone.
 */
package net.midario.tmframework.model

import g6.a_2
import g6.d_2
import g6.k_2
import g6.l_2

interface TMPriceInterface {
    fun latitude(): Double?
    fun longitude(): Double?
    fun fuelPriceAmount(): Double?
    fun fuelPriceAmountForFuelType(fuelType: TMFuelType): Double?
    fun fuelPriceAmountLessIFTA(): Double?
    fun fuelPriceRetail(): Double?
    fun fuelPriceTimeLastUpdated(): d_2?
    fun fuelPriceGas(): Double?
    fun fuelPriceSavings(): Double?
    fun fuelPriceLocation(): TMLocation?

    // Outdated when the last update was not in the current period of the local calendar
    fun isOutdated(): Boolean? {
        // With no recorded update there is nothing to compare, so staleness is unknown (null)
        // rather than false.
        val timeLastUpdated = fuelPriceTimeLastUpdated() ?: return null
        val timeZone = k_2.a()

        val lastUpdated = l_2.a(timeLastUpdated, timeZone)
        val now = l_2.a(a_2.a.a(), timeZone)

        // Both times were converted with the same zone value, so a mismatch in either compared
        // part means outdated.
        return now.g() != lastUpdated.g() || now.f() != lastUpdated.f()
    }
}
