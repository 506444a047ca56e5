/*
 * Contract for a fuel price entry: implementers supply prices, distance, location and date flags,
 * and default methods turn these into a date color, a readable date and a map position.
 * getColorForDate reads showDateInRed, which implementers may base on shouldAnnotateDateInRed. The
 * companion comparators order lists by price, and each breaks ties with DEFAULT_CHAIN_SORT, which
 * moves locations reporting isPilotLocation to the front.
 */
package com.peldalio.fuelbookshared.newmodel

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Comparator
import java.util.TimeZone

interface TMPrice : KHLoudBaseObject {
	fun isLocation(): Boolean
	val isInNetwork: Boolean
	/**
	 * True when rawDate's year, or its day of year, is lower than today's in New York. rawDate's
	 * own fields are read in its own time zone.
	 */
	fun shouldAnnotateDateInRed(rawDate: Calendar): Boolean {
		val currentDate = Calendar.getInstance()
		currentDate.timeZone = TimeZone.getTimeZone("America/New_York")

		return rawDate.get(Calendar.YEAR) < currentDate.get(Calendar.YEAR)
				|| rawDate.get(Calendar.DAY_OF_YEAR) < currentDate.get(Calendar.DAY_OF_YEAR)
	}
	fun showDateInRed(): Boolean

	/** Red for a price last updated before today (New York time), black otherwise. */
	fun getColorForDate(): Int = if (showDateInRed()) Color.rgb(255, 0, 0) else Color.rgb(0, 0, 0)


	fun formatLastFuelDate(gmtDate: Calendar?): String {
		// Null gives "Unknown". Otherwise MONTH is zero-based, so a value of 2 picks the third
		// short month name of the default locale, followed by the day and the year.
		return if (gmtDate != null) {
			val month = DateFormatSymbols().shortMonths
			try {
				"${month[gmtDate.get(Calendar.MONTH)]} ${gmtDate.get(Calendar.DAY_OF_MONTH)}, ${gmtDate.get(Calendar.YEAR)}"
			} catch (e: Exception) {
				// Fall back to the numeric month
				"${gmtDate.get(Calendar.MONTH) + 1} ${gmtDate.get(Calendar.DAY_OF_MONTH)}, ${gmtDate.get(Calendar.YEAR)}"
			}

		} else {

			"Unknown"
		}
	}

	fun distanceAsDouble(): Double
	fun distanceAsString(): String
	val fuelPriceAmount: Double?
	val fuelPriceGas: Double
	val fuelPriceDiesel: Double
	val fuelPriceRetail: Double
	val fuelPriceLNG: Double
	val fuelPriceCNG: Double
	val fuelPriceDEF: Double

	val fuelPriceSavings: Double
	val fuelPriceSavingsAsString: String
	val fuelPriceAmountLessIFTA: Double?


	val fuelPriceLocation: TMLocation?

	val stringDateForLastFuelPriceUpdate: String?
	fun hideFuelPrices(): Boolean

	override fun displayName(): String

	fun getLatLng(): LatLng? {
		// Only a null location yields null. A location that lacks a coordinate has it mapped to
		// 0.0.
		return if (fuelPriceLocation != null) {
			LatLng(
				fuelPriceLocation?.latitude ?: 0.0,
				fuelPriceLocation?.longitude ?: 0.0
			)
		} else {
			null
		}
	}


	companion object {
		private const val UNKNOWN_DATE = "Unknown"

		val DEFAULT_CHAIN_SORT =
			Comparator<TMPrice> { lhs, rhs -> // Use a weak sort to move pfj to the front
				var result = 0 // EQUAL
				// A null entry or location counts as false. Two such entries compare equal, so a
				// stable sort keeps their order.
				val leftIsPFJ = lhs?.fuelPriceLocation?.isPilotLocation ?: false
				val rightIsPFJ = rhs?.fuelPriceLocation?.isPilotLocation ?: false

				if (leftIsPFJ && rightIsPFJ || !leftIsPFJ && !rightIsPFJ) {
					result = 0 // EQUAL
				} else if (leftIsPFJ) {
					result = -1 // lhs < rhs
				} else if (rightIsPFJ) {
					result = 1 // lhs > rhs
				}

				result
			}

		val GAS_RATE_SORT =
			Comparator<TMPrice> { lhs, rhs ->
				val leftGas = lhs?.fuelPriceGas ?: 0.0
				val rightGas = rhs?.fuelPriceGas ?: 0.0

				// Sorts ascending by gas price, with null entries read as 0.0. Equal prices fall
				// back to the chain rule.
				if (leftGas < rightGas) -1
				else if ((lhs?.fuelPriceGas ?: 0.0) > (rhs?.fuelPriceGas ?: 0.0)) 1
				else DEFAULT_CHAIN_SORT.compare(lhs, rhs)
			}

		val FUEL_RATE_SORT =
			Comparator<TMPrice> { lhs, rhs ->
				val leftAmount = lhs?.fuelPriceAmount ?: 0.0
				val rightAmount = rhs?.fuelPriceAmount ?: 0.0

				if (leftAmount < rightAmount) -1
				else if ((lhs?.fuelPriceAmount ?: 0.0) > (rhs?.fuelPriceAmount ?: 0.0)) 1
				else DEFAULT_CHAIN_SORT.compare(lhs, rhs)
			}

		val DISTANCE_SORT =
			Comparator<TMPrice> { lhs, rhs ->
				DEFAULT_CHAIN_SORT.compare(lhs, rhs)
			}

		// Prices below 1e-6 count as missing and sort last
		val LESS_IFTA_SORT =
			Comparator<TMPrice> { lhs, rhs ->
				val leftIfta = lhs.fuelPriceAmountLessIFTA ?: 0.0
				val rightIfta = rhs.fuelPriceAmountLessIFTA ?: 0.0

				// With left 0 and right 3.1 the result is 1, which puts left after right. Two
				// equal nonzero prices fall back to the chain rule.
				if (leftIfta < 1e-6 && rightIfta < 1e-6) 0
				else if (leftIfta < 1e-6) 1
				else if (rightIfta < 1e-6 || leftIfta < rightIfta) -1
				else if (leftIfta > rightIfta) 1
				else DEFAULT_CHAIN_SORT.compare(lhs, rhs)
			}
	}
}
