/*
 * Carries a fleet's record: postal address, contact person and phone numbers, carrier identifiers
 * such as the US DOT and motor carrier numbers, and a link to its TMDiscountProgram. Each of these
 * fields has a private setter, so other code can read them but only this class can assign them.
 * The base-object fields id, khEntityName, isDeleted and the two timestamps stay publicly
 * writable.
 */
package com.peldalio.fuelbookcore.model

import khloud.KHLoudBaseObject
import java.util.Date

class TMFleet : KHLoudBaseObject {
    var addressCity: String? = null
        private set
    var addressLine1: String? = null
        private set
    var addressLine2: String? = null
        private set
    var addressLine3: String? = null
        private set
    var addressPostalCode: String? = null
        private set
    var addressStateAbbreviation: String? = null
        private set
    var addressStateName: String? = null
        private set
    var contactEmail: String? = null
        private set
    var contactFirstName: String? = null
        private set
    var contactLastName: String? = null
        private set
    var contactMiddleName: String? = null
        private set
    var contactPhoneDirect: String? = null
        private set
    var contactPhoneMain: String? = null
        private set
    var contactPhoneTollFree: String? = null
        private set
    var contactSalutation: String? = null
        private set
    var contactSuffix: String? = null
        private set
    var contactTitle: String? = null
        private set
    var countryName: String? = null
        private set
    var countyName: String? = null
        private set
    var customerNumberForTA: String? = null
        private set
    /**
     * Refers to a full TMDiscountProgram object, so the program's settings, such as hidePrices,
     * are reached through this field; it starts as null.
     */
    var discountProgram: TMDiscountProgram? = null
        private set
    var externalKey: String? = null
        private set
    var fips: String? = null
        private set
    var fleetID: String? = null
        private set
    override var isDeleted = false
    var motorCarrierNumber: String? = null
        private set
    var name: String? = null
        private set
    var rentalIdentificationNumber: String? = null
        private set
    var standardCarrierAlphaCode: String? = null
        private set
    var type: String? = null
        private set
    var usDotNumber: String? = null
        private set
    var website: String? = null
        private set
    /**
     * id starts at -1, and timeChanged and timeCreated both start at the time the object is
     * constructed.
     */
    override var id = -1L
    override var khEntityName = ""
        set(khEntityName) {
            field = khEntityName
        }
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()

    /**
     * Always returns an empty string and ignores name, so any caller that labels a fleet by
     * displayName gets a blank; read name directly for the fleet's name.
     */
    override fun displayName(): String {
        return ""
    }
}
