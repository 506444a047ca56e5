/*
 * Models a video entity of the KHLoud base type; the URL, preview and posted-time vals are never
 * assigned here, so they stay null.
 */
package com.peldalio.fuelbookshared.newmodel

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import java.util.Date

class TMVideo : KHLoudBaseObject {
    override var id: Long = -1
    override var khEntityName: String = ""
    /**
     * Both timestamps default to the instant the object is constructed.
     */
    override var timeChanged: Date = Date()
    override var timeCreated: Date = Date()
    override var isDeleted = false

    val stringURL: String? = null
    val stringURLForImagePreview: String? = null
    val timePosted: Date? = null
    /**
     * This property is separate from displayName(), which always returns "video".
     */
    val displayName: String? = null

    override fun displayName(): String = "video"

}
