/*
 * Holds app configuration: which fuel types are enabled, a phone number, the parts of a mobile
 * link, and the nearby search box size in degrees. Those fields are vals with fixed defaults, so
 * in Kotlin code only the base-object fields can change.
 */
package com.peldalio.fuelbookshared.newmodel

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import java.util.Date

class TMConfiguration: KHLoudBaseObject {
	/**
	 * Diesel is the only fuel type enabled by default.
	 */
	val enableFuelTypeDiesel: Boolean = true
	val enableFuelTypeGas: Boolean = false
	val enableFuelTypeEV: Boolean = false
	val goodyearPhoneNumber: String? = null
	val mobileLinkAppStoreID: String? = null
	val mobileLinkDomain: String? = null
	val mobileLinkPlayStoreID: String? = null
	val mobileLinkTitle: String? = null
	val mobileLinkUrlScheme: String? = null
	/**
	 * Both search sizes stay null until a value is supplied.
	 */
	val nearbySearchHeightDegrees: Double? = null
	val nearbySearchWidthDegrees: Double? = null

	/*************  FROM KHLoudBaseObjectProtocol   **************/
	override var id: Long =-1
	override var khEntityName  = ""
	override var timeChanged: Date = Date()
	override var timeCreated: Date = Date()

	override var isDeleted: Boolean = false

	/*************  FROM KHLoudBaseObrject Others  **************/
	override fun displayName():String {
		return ""
	}


}
