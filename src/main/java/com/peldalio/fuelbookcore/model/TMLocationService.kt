/*
 * Service entry at a location whose label combines the linked TMService's name with its quantity.
 */
package com.peldalio.fuelbookcore.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import java.util.Date

class TMLocationService() : KHLoudBaseObject {
    override var id: Long = -1
    override var khEntityName: String = "TMLocationService"
    override var isDeleted: Boolean = false
    override var timeCreated: Date = Date()
    override var timeChanged: Date = Date()
    val type: String? = null
    val service: TMService? = null
    val quantity: Int = 0

    override fun displayName(): String {
        // Quantity 3 with display name Wash yields "Wash (3)". A quantity of 1 or less shows the
        // display name alone, or else the name, or else an empty string.
        if(quantity > 1)
            return String.format("%s (%d)", service?.displayName ?: service?.name ?: "", quantity)
        else
        return service?.displayName ?: service?.name ?: ""
    }
}
