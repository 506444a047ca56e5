/*
 * A fuel-stop location record that Gson fills from JSON, where @SerializedName maps server keys
 * onto differently named properties. It implements TMPrice by handing back its own retail rates,
 * so a location can stand wherever a price entry is expected. The view-facing strings are computed
 * on each read: distance, parking update age, spot count and the services update date. Distance is
 * the one piece of per-instance state; it stays NaN until setUserLatLnt runs, so that call must
 * come before distanceAsDouble or distanceAsString give a number.
 */
package com.peldalio.fuelbookshared.newmodel

import com.google.gson.annotations.SerializedName
import com.peldalio.fuelbookshared.model.TMChain
import net.midario.khtoolbox.foundation.KHMath
import net.midario.khtoolbox.foundation.KHTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TMLocation : TMPrice {

    override var khEntityName = "TMFuelPrice"
    /**
     * Stays -1 until a server id is parsed in, and equals compares nothing but this value.
     */
    override var id: Long = -1

    override var timeChanged = Date()

    override var timeCreated = Date()

    /**
     * Gson fills this from the JSON key "amountForCostDiscount", not from the property name.
     */
    @SerializedName("amountForCostDiscount")
    var costDiscout = 0.0

    var fuelRateForEstimatedCost = 0.0
    var fuelRateForEstimatedCostGasoline = 0.0
    var fuelRateForRetailCNG = 0.0
    var fuelRateForRetailDEF = 0.0
    var fuelRateForRetailGasoline = 0.0
    var fuelRateForRetailLNG = 0.0

    var fuelRateForRetailLessIFTA = 0.0
    var fuelRateForRetail = 0.0

    @SerializedName("amountForRetailDiscount")
    var retailDiscount = 0.0
    var hasACReeferRepair = false
    var hasAmex = false
    var hasBioDiesel = false
    var hasCATScale = false
    var hasCNG = false
    var hasClearDiesel = false
    var hasComdata = false
    var hasCurrentCoupon = false
    var hasDEF = false
    var hasDEFAtPump = false
    var hasDeli = false
    var hasDieselFuel = false
    var hasDieselMini = false
    var hasDieselSelf = false
    var hasDiscover = false
    var hasDyedDiesel = false
    var hasEFS = false
    var hasEV = false
    var hasElectricHookups = false
    var hasEmergencyRepair = false
    var hasFastFood = false
    var hasFastFoodAAandW = false
    var hasFastFoodBurgerKing = false
    var hasFastFoodMcDonalds = false
    var hasFastFoodPopeyes = false
    var hasFastFoodSubway = false
    var hasFastFoodTacoBell = false
    var hasFastFoodWendys = false
    var hasFedEx = false
    var hasFleetOne = false
    var hasFreshProduce = false
    var hasFuelMan = false
    var hasGasoline = false
    var hasLNG = false
    var hasLaundry = false
    var hasLoadBoard = false
    var hasLubes = false
    var hasMajorRepair = false
    var hasMinorRepair = false
    var hasMinorWelding = false
    var hasMogas = false
    var hasMogasDyed = false
    var hasMotel = false
    var hasMultiService = false

    var hasParking = false
    var hasPermits = false
    var hasPropane = false
    var hasRVGasoline = false
    var hasRVsWelcome = false
    var hasRestaurant = false
    var hasSafeHavenHazmat = false
    var hasScale = false
    var hasShopOpen24Hrs = false
    var hasShowers = false
    var hasStore = false
    var hasTCH = false
    var hasTChek = false
    var hasTireRepair = false
    var hasTiresNew = false
    var hasTiresUsed = false
    var hasTowing = false
    var hasTrailerWash = false
    var hasTransFund = false
    var hasTransflo = false
    var hasTripPak = false
    var hasTruckWash = false
    var hasUPS = false
    var hasVisaMC = false
    var hasVoyager = false
    var hasWiFi = false
    var hasWrightExpress = false
    override var isDeleted = false
    override var isInNetwork = false

    /**
     * This key and the one below differ by a single word: this one is parsed as a Date, while the
     * other is kept as the raw text.
     */
    @SerializedName("timeLastUpdatedForFuelRateForRetail")
    var lastUpdateForFuelRetail: Date? = null

    @SerializedName("timeLastUpdateForFuelRateForRetail")
    var lastUpdateForFuelRetailAsRawString: String? = null
    var latitude = 0.0
    var longitude = 0.0
    var disableParkingManagement = false
    /**
     * A val fixed at -1, which is the same value as NO_PARKING_INFORMATION.
     */
    val parkingStatus = -1
    var parkingSpots = 0
    var parkingSpotsForReserved: Int? = null

    @SerializedName("xStateSortCode1")
    var stateSortCode1: String? = null

    @SerializedName("xStateSortCode2")
    var stateSortCode2: String? = null

    @SerializedName("xHighwayNumber1")
    var highwayNumber1: String? = null

    @SerializedName("xHighwayDirection1")
    var highwayDirection1: String? = null

    @SerializedName("xHighwayType1")
    var highwayType1: String? = null

    @SerializedName("xHighwayNumber2")
    var highwayNumber2: String? = null

    @SerializedName("xHighwayDirection2")
    var highwayDirection2: String? = null

    @SerializedName("xHighwayType2")
    var highwayType2: String? = null

    @SerializedName("xLocatorSuffix1")
    var locatorSuffix1: String? = null

    @SerializedName("xLocatorType1")
    var locatorType1: String? = null

    @SerializedName("xLocatorNumber1")
    var locatorNumber1: String? = null

    @SerializedName("xLocatorSuffix2")
    var locatorSuffix2: String? = null

    @SerializedName("xLocatorType2")
    var locatorType2: String? = null

    @SerializedName("xLocatorNumber2")
    var locatorNumber2: String? = null
    /**
     * True only when chain and its name are both present and the lowercased name contains "pilot";
     * for example "Pilot Travel Center" gives true, and a null chain gives false.
     */
    val isPilotLocation: Boolean
        get() = chain != null && chain?.name != null && chain!!.name?.lowercase(Locale.getDefault())?.contains("pilot") ?: false
    var parkingLastUpdatedBy: String? = null
    var disableFuelPriceManagement = false
    var countryCode: String? = null
    var postalCode: String? = null
    var address: String? = null
    var city: String? = null
    var state: String? = null
    var phoneNumber: String? = null

    var phoneOther: String? = null
    var website: String? = null
    var type: String? = null
    var locationNumber: String? = null
    var chain: TMChain? = null
    var faxNumber: String? = null

    @SerializedName("timeZoneName")
    var timeZon: String? = null
    var name: String? = null
    var merchantNumber: String? = null
    var parkingOnlyUpdatedByManagers = false
    var timeLastUpdatedForFuelRateForEstimatedCost: String? = null
    var stringIsClosedMessage: String? = null
    var tChekSiteType: String? = null
    var timeServicesLastUpdated: Date? = null

    var nearbyHighwayDetails: String? = null
    var currentCoupons: Array<TMCoupon>? = null

    /**
     * Returns the same array reference as currentCoupons, so changes made through either name are
     * visible through both.
     */
    val coupons: Array<TMCoupon>?
        get() = currentCoupons

    /**
     * A location always shows its fuel prices.
     */
    override fun hideFuelPrices(): Boolean {
        return false
    }

    override fun isLocation(): Boolean {
        return true
    }

    var timeParkingStatusUpdated: Date? = null

    constructor() {}

    override fun displayName(): String {
        return name ?: ""
    }

    /**
     * Marked transient, so Gson neither writes nor reads it, and a freshly parsed instance starts
     * at NaN.
     */
    @Transient
    private var distance = DEFAULT_DISTANCE
    /**
     * Measures from the given user point to this location's latitude and longitude, and caches the
     * result for the two distance getters.
     */
    fun setUserLatLnt(lat: Double, lng: Double) {
        distance = KHMath.distanceBetweenPoints(lat, lng, latitude, longitude)
    }

    override fun distanceAsDouble(): Double {
        return distance
    }

    /**
     * NaN gives "N/A"; otherwise one decimal in the default locale, for example 12.345 becomes
     * "12.3".
     */
    override fun distanceAsString(): String {
        return if (distance.isNaN()) DEFAULT_DISTANCE_STRING else String.format(
            "%.1f", distance
        )
    }

    /**
     * Two locations are equal when their ids match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is TMLocation && other.id == id
    }

    override val fuelPriceAmount: Double? get() {
        return fuelRateForRetail
    }

    override val fuelPriceAmountLessIFTA: Double? get() {
        return fuelRateForRetailLessIFTA
    }

    override val fuelPriceCNG: Double get() {
        return fuelRateForRetailCNG
    }

    override val fuelPriceDEF: Double get() {
        return fuelRateForRetailDEF
    }

    /**
     * Reads through fuelPriceRetail, so diesel, fuelPriceAmount and fuelPriceRetail all yield
     * fuelRateForRetail.
     */
    override val fuelPriceDiesel: Double get() {
        return fuelPriceRetail
    }

    override val fuelPriceGas: Double get() {
        return fuelRateForEstimatedCostGasoline
    }

    override val fuelPriceLNG: Double get() {
        return fuelRateForRetailLNG
    }

    override val fuelPriceLocation: TMLocation get() {
        return this
    }

    override val fuelPriceRetail: Double get() {
        return fuelRateForRetail
    }

    /**
     * Savings is always 0.0, so the string form is that zero formatted to 3 places by KHMath.
     */
    override val fuelPriceSavings: Double
        get() = 0.0

    override val fuelPriceSavingsAsString: String
        get() = KHMath.getStringFromDouble(fuelPriceSavings, 3)

    /**
     * Wraps the parsed update time in a Calendar for formatLastFuelDate, and is null when no
     * update time was parsed.
     */
    override val stringDateForLastFuelPriceUpdate: String?
        get() {
            return if (lastUpdateForFuelRetail != null) {
                val date = Calendar.getInstance()
                date.time = lastUpdateForFuelRetail!!
                formatLastFuelDate(date)
            } else {
                null
            }
        }

    /**
     * Call only when lastUpdateForFuelRetail is set, because the !! throws on null.
     */
    override fun showDateInRed(): Boolean {
        val date = Calendar.getInstance()
        date.time = lastUpdateForFuelRetail!!
        return shouldAnnotateDateInRed(date)
    }

    // Minutes for an update made today, whole hours for an older one within MAX_MINUTES_AGO
    val parkingDateFormattedString: String
        get() {
            // With no timestamp the result is "too long ago".
            var dateString = NEVER_UPDATED_OR_OLD
            if (timeParkingStatusUpdated != null) {
                val timeUpdated = timeParkingStatusUpdated!!.time
                val date = Calendar.getInstance()
                // Example for an update today at 9:00, read at 9:45: the delta is 45, giving "45
                // mins ago"; a delta of 0 gives "secs ago" and a delta of 1 gives "1 minute ago".
                return if (KHTime.isToday(timeUpdated)) {
                    val diff = KHTime.getMinuteDelta(timeUpdated, date.timeInMillis)
                    if (diff == 0L) {
                        "secs ago"
                    } else {
                        "$diff ${if (diff == 1L) "minute ago" else "mins ago"}"
                    }
                } else {
                    // When the update was not today, only deltas up to MAX_MINUTES_AGO show an
                    // age.
                    val diff = KHTime.getMinuteDelta(timeUpdated, Date().time)
                    if (diff > MAX_MINUTES_AGO) {
                        // Yesterday or even older
                        dateString
                    } else {
                        // Integer division truncates the hours; for example, an update at 23:00
                        // read at 02:30 is 210 minutes, giving "3 hours ago".
                        val hours = diff / 60
                        "$hours ${if (hours == 1L) "hour ago" else "hours ago"}"
                    }
                }
            } else return dateString
        }

    val parkingSpotsAvailable: String
        get() {
            // Zero or negative counts both give "unknown", while 7 gives "7".
            var spotsAvailable = UKNOWN_SPOTS_AVAILABLE
            if (parkingSpots > 0) {
                spotsAvailable = Integer.toString(parkingSpots)
            }
            return spotsAvailable
        }

    val lastUpdateForServices: String?
        get() {
            var date: String? = null
            val calendar = Calendar.getInstance()
            if (timeServicesLastUpdated != null) {
                calendar.time = timeServicesLastUpdated!!
                // Changing the zone keeps the same instant; the formatter's zone set below is what
                // decides the printed day, so the date reads as New York local time.
                calendar.timeZone = TimeZone.getTimeZone("America/New_York")
                // Prints the month with no leading zero and a two-digit day and year. The result
                // is null when timeServicesLastUpdated is null.
                val format = SimpleDateFormat("M-dd-yy", Locale.US)
                format.timeZone = calendar.timeZone
                date = format.format(calendar.time)
            }
            return date
        }

    /**
     * The parking age getter types its strings inline instead of using SECONDS_AGO, MINUTE_AGO and
     * the others, so editing these constants does not change that output.
     */
    companion object {
        private const val DEFAULT_DISTANCE = Double.NaN
        private const val DEFAULT_DISTANCE_STRING = "N/A"
        const val NEVER_UPDATED_OR_OLD = "too long ago"
        const val SECONDS_AGO = "secs ago"
        const val MINUTE_AGO = "minute ago"
        const val MINUTES_AGO = "mins ago"
        const val HOUR_AGO = "hour ago"
        const val HOURS_AGO = "hours ago"
        const val YESTERDAY = "Yesterday"
        const val TODAY = "Today"
        const val UKNOWN_SPOTS_AVAILABLE = "unknown"
        const val NO_PARKING_INFORMATION = -1
        /**
         * 480 minutes is eight hours; older updates from before today read as
         * NEVER_UPDATED_OR_OLD.
         */
        private const val MAX_MINUTES_AGO = 480
    }
}
