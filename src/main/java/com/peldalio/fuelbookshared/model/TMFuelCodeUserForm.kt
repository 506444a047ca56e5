/*
 * Holds a user's first name, last name and email as publicly writable fields next to the
 * base-object fields; displayName always returns an empty string.
 */
package com.peldalio.fuelbookshared.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import java.util.Date

class TMFuelCodeUserForm : KHLoudBaseObject {
    var email: String? = null
    var firstName: String? = null
    override var isDeleted = false
    var lastName: String? = null
    override var id = -1L
    override var khEntityName = ""
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()

    override fun displayName(): String {
        return ""
    }
}
