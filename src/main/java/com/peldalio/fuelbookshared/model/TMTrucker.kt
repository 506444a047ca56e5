/*
 * Represents a trucker parsed from server JSON, or the result of a failed manager login when built
 * from an error. The JSON constructor reads text and dates through TMModelJson and takes the
 * counts and totals straight from JSONObject.
 */
package com.peldalio.fuelbookshared.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import org.json.JSONObject
import java.util.Date

/**
 * Built from the trucker JSON, which fills id, handle, names, token, card number and the savings
 * totals; the other vals stay at their null, zero or false default. A failed manager login gives a trucker carrying loginError.
 */
class TMTrucker : KHLoudBaseObject {
    /** Manager-login outcome; errorString is the whole body the server answers with. */
    enum class TruckerManagerLoginError(val errorString: String) {
        /**
         * The only constant, and the default for truckers built from JSON.
         */
        NO_ERROR("");
    }

    /**
     * Private setter, so only the error constructor changes it.
     */
    var loginError = TruckerManagerLoginError.NO_ERROR
        private set

    constructor(json: JSONObject?) {
        val j = TMModelJson(json)
        id = j.long("id")
        handle = j.string("handle")
        firstName = j.string("firstName")
        lastName = j.string("lastName")
        token = j.string("token")
        cardNumber = j.string("cardNumber")
        timeOfLastFuelTransaction = j.date("timeOfLastFuelTransaction")
        // Missing or non-numeric values give 0 from optInt and 0.0 from the optDouble fallbacks,
        // and the Elvis covers a null json.
        numberOfFuelTransactions = json?.optInt("numberOfFuelTransactions") ?: 0
        numberOfGallonsDiscounted = json?.optDouble("numberOfGallonsDiscounted", 0.0) ?: 0.0
        gallons = json?.optDouble("gallons", 0.0) ?: 0.0
        dollars = json?.optDouble("dollars", 0.0) ?: 0.0
        dollarsNet = json?.optDouble("dollarsNet", 0.0) ?: 0.0
    }

    /**
     * All other properties keep their declared defaults, so id stays -1.
     */
    constructor(error: TruckerManagerLoginError) {
        loginError = error
    }

    /**
     * Although declared after the constructors, these initializers run before either constructor
     * body, so the JSON values assigned there are not reset.
     */
    override var id: Long = -1
    override var khEntityName: String = ""
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()
    override var isDeleted = false
    var handle: String? = null
    var firstName: String? = null
    var lastName: String? = null
    val phoneNumber: String? = null
    val fleetOneCompleteCardNumber: String? = null
    val lastServiceRequestForPM: Date? = null
    val lastServiceRequestForRoadside: Date? = null
    val lastKnownLatitude: Double? = null
    val lastKnownLongitude: Double? = null
    val timeOfFirstFuelTransaction: Date? = null
    var timeOfLastFuelTransaction: Date? = null
        private set
    var numberOfFuelTransactions = 0
        private set
    var numberOfGallonsDiscounted = 0.0
        private set
    val requiresPasswordReset = false
    val addressLine1: String? = null
    val addressCity: String? = null
    val addressStateAbbreviation: String? = null
    val addressPostalCode: String? = null
    val accountNumber: String? = null
    var cardNumber: String? = null
        private set
    val motorCarrierNumber: String? = null
    val usDotNumber: String? = null
    val inDemoModeForService = false
    val macAddress: String? = null
    /**
     * Publicly settable, unlike the other parsed fields, which have private setters.
     */
    var token: String? = null
    val type: String? = null
    val compliancePercentage = 0.0
    val customerNumberForTA: String? = null
    val managerLevel: String? = null
    val nameForFleet: String? = null
    var dollars = 0.0
        private set
    val dollarsForReefer = 0.0
    val dollarsForTruck = 0.0
    var dollarsNet = 0.0
        private set
    val averageDollarsPerGallon = 0.0
    val averageDollarsNetPerGallon = 0.0
    val averageDollarsDiscountPerGallon = 0.0
    var gallons = 0.0
        private set
    val gallonsForReefer = 0.0
    val gallonsForTruck = 0.0

    /**
     * Returns a constant rather than building a name from firstName and lastName.
     */
    override fun displayName(): String = ""
}
