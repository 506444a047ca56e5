/*
 * Market category whose identity is its id alone.
 */
package com.peldalio.fuelbookshared.newmodel

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import java.util.Date

class TMMarketCategory() : KHLoudBaseObject {
    override var id: Long = -1
    override var khEntityName: String = ""
    override var isDeleted: Boolean = false
    override var timeCreated: Date = Date()
    override var timeChanged: Date = Date()

    val name: String? = null

    /**
     * Two unsaved categories both carry id -1 and so compare equal. hashCode uses the same id so
     * that it stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean = other is TMMarketCategory && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun displayName():String {
        return name!!
    }
}
