package com.peldalio.fuelbookcore.model

import base.KHLoudBaseObject
import java.util.Date

/**
 * Every property below is a val left at its null, zero or false default. This class never assigns
 * any of them.
 */
class TMTrucker : KHLoudBaseObject {
    /**
     * Starts at -1 until a value is assigned through the KHLoudBaseObject override.
     */
    override var id: Long = -1
    override var khEntityName: String = ""
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()
    override var isDeleted = false
    val handle: String? = null
    val firstName: String? = null
    val lastName: String? = null
    val phoneNumber: String? = null
    val fleetOneCompleteCardNumber: String? = null
    val lastServiceRequestForPM: Date? = null
    val lastServiceRequestForRoadside: Date? = null
    val lastKnownLatitude: Double? = null
    val lastKnownLongitude: Double? = null
    val timeOfFirstFuelTransaction: Date? = null
    val timeOfLastFuelTransaction: Date? = null
    val numberOfFuelTransactions = 0
    val numberOfGallonsDiscounted = 0.0
    val requiresPasswordReset = false
    val addressLine1: String? = null
    val addressCity: String? = null
    val addressStateAbbreviation: String? = null
    val addressPostalCode: String? = null
    val accountNumber: String? = null
    val cardNumber: String? = null
    val motorCarrierNumber: String? = null
    val usDotNumber: String? = null
    val inDemoModeForService = false
    val macAddress: String? = null
    val token: String? = null
    val type: String? = null
    val compliancePercentage = 0.0
    val customerNumberForTA: String? = null
    val managerLevel: String? = null
    val nameForFleet: String? = null
    val dollars = 0.0
    val dollarsForReefer = 0.0
    val dollarsForTruck = 0.0
    val dollarsNet = 0.0
    val averageDollarsPerGallon = 0.0
    val averageDollarsNetPerGallon = 0.0
    val averageDollarsDiscountPerGallon = 0.0
    val gallons = 0.0
    val gallonsForReefer = 0.0
    val gallonsForTruck = 0.0

    /**
     * Always returns an empty string, whatever the name fields hold.
     */
    override fun displayName(): String = ""
}
