/*
 * Models a coupon with its text, image, video, expiry and market categories, plus an optional
 * TMLocation that is used for sorting by distance. getTimeExpiresCalendar shifts the expiry by
 * HOUR_PADDING, while getTimeExpiresString formats the unshifted date. The companion's comparators
 * sort coupons either nearest first or most recently changed first.
 */
package com.peldalio.fuelbookshared.newmodel

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import com.peldalio.fuelbookshared.model.TMApp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale

class TMCoupon : KHLoudBaseObject {

    var apps: Array<TMApp>? = null
        private set
    var badge: String? = null
        private set
    var buttonTitle: String? = null
        private set
    var buttonURL: String? = null
        private set
    var details: String? = null
        private set
    var disclaimer: String? = null
        private set
    override var isDeleted = false
    var itemPrice: Double? = null
        private set
    @Transient var latitude: Double? = null
    var location: TMLocation? = null
    @Transient var longitude: Double? = null
    var marketCategories: List<TMMarketCategory>? = null
        private set
    var name: String? = null
        private set
    var terms: String? = null
        private set
    var timeExpires: Date? = null
        private set
    var title: String? = null
        private set
    var type: String? = null
        private set
    var urlForImage: String? = null
        private set
    var video: TMVideo? = null
        private set
    override var id = -1L
    override var khEntityName = ""
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()

    override fun displayName(): String {

        // Throws NullPointerException when name is null.
        return name!!
    }

    /**
     * Returns null when timeExpires is null. Otherwise it returns a calendar moved back six hours,
     * so an expiry at 18:00 reads as 12:00.
     */
    fun getTimeExpiresCalendar(): Calendar? {
        return timeExpires?.let {
            Calendar.getInstance().apply {
                time = it
                add(Calendar.HOUR, HOUR_PADDING)
            }
        }
    }

    /**
     * Gives the month abbreviation in the device locale, the day without padding and a four-digit
     * year; returns an empty string when timeExpires is null.
     */
    fun getTimeExpiresString(): String {
        return timeExpires?.let {
            SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(it)
        } ?: ""
    }

    companion object {
        private const val HOUR_PADDING = -6

        @JvmField
        val DISTANCE_SORT: Comparator<TMCoupon> = Comparator { coupon1, coupon2 ->
            if (coupon1.location != null && coupon2.location != null) {
                return@Comparator when {
                    // A NaN distance sorts after every real distance; two NaN distances are equal.
                    coupon1.location!!.distanceAsDouble().isNaN() -> if (coupon2.location!!.distanceAsDouble().isNaN()) 0 else 1
                    coupon2.location!!.distanceAsDouble().isNaN() -> -1
                    coupon1.location!!.distanceAsDouble() < coupon2.location!!.distanceAsDouble() -> -1
                    coupon1.location!!.distanceAsDouble() > coupon2.location!!.distanceAsDouble() -> 1
                    else -> 0
                }
            }

            // A coupon without a location sorts after one with a location.
            compareValues(coupon1.location == null, coupon2.location == null)
        }

        /**
         * Negates compareTo so the later timeChanged sorts first: a coupon changed an hour after
         * another compares as -1 against it.
         */
        @JvmField
        val UPDATED_DATE_SORT = Comparator<TMCoupon> { coupon1, coupon2 ->
            -1 * coupon1.timeChanged.compareTo(coupon2.timeChanged)
        }
    }
}
