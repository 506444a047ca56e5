/*
 * Represents one contact entry with its email, phone and website, built either empty or from a
 * JSON object. The JSON constructor reads every field through TMModelJson except sortOrder.
 * isEmail, isPhone and isWeb report which of the three contact values an entry actually holds.
 */
package com.peldalio.fuelbookshared.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import org.json.JSONObject
import java.util.Date

class TMDirectoryEntry : KHLoudBaseObject {
    var app: String? = null
        private set
    var details: String? = null
        private set
    var email: String? = null
        private set
    override var isDeleted = false
    var name: String? = null
        private set
    var phone: String? = null
        private set
    var sortOrder = 0
        private set
    var type: String? = null
        private set
    var website: String? = null
        private set
    override var id = -1L
    override var khEntityName = ""
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()

    constructor()

    /** From the directory JSON of the web service. */
    constructor(json: JSONObject) {
        val j = TMModelJson(json)
        id = j.long("id")
        app = j.string("app")
        details = j.string("details")
        email = j.string("email")
        name = j.string("name")
        phone = j.string("phone")
        // Read straight from the JSONObject with optInt, so a missing or non-numeric sortOrder
        // becomes 0.
        sortOrder = json.optInt("sortOrder")
        type = j.string("type")
        website = j.string("website")
    }

    override fun displayName(): String {
        return name ?: ""
    }

    /**
     * Text made only of spaces still counts as present, because isNullOrEmpty does not trim; the
     * same holds for isPhone and isWeb.
     */
    fun isEmail(): Boolean {
        return !email.isNullOrEmpty()
    }

    fun isPhone(): Boolean {
        return !phone.isNullOrEmpty()
    }

    fun isWeb(): Boolean {
        return !website.isNullOrEmpty()
    }
}
