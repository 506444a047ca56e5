/*
 * Models an announcement from the web service, with contact details, banner and image URLs, style
 * and type strings, and a flag for opening in a browser. It is built either empty or from a
 * JSONObject read through TMModelJson. It then offers read-only views of its dates: a formatted
 * date string, a posted-ago string and an expiry check against the current clock.
 */
package com.peldalio.fuelbookshared.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import net.midario.khtoolbox.foundation.KHTime
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

class TMAnnouncement: KHLoudBaseObject {

	var details: String? = null
	var email: String? = null
	var name: String? = null
	var opensToBrowser: Boolean = false
	var phoneNumber: String? = null
	var style: String? = null
	var type: String? = null


	var urlForBanner: String? = null
	var urlForBannerLarge: String? = null
	var urlForImage: String? = null
	var urlForTouch: String? = null

	/*************  FROM KHLoudBaseObjectProtocol   **************/
	override var id: Long =-1
	/**
	 * Left empty here, unlike KHAsset, which sets its own entity name.
	 */
	override var khEntityName  = ""

	override var timeChanged: Date = Date()
	override var timeCreated: Date = Date()
	var timeExpires: Date =  Date()

	override var isDeleted: Boolean = false

	constructor()

	/** From the announcement JSON of the web service; absent dates keep their defaults (now). */
	constructor(json: JSONObject) {
		// Each field is read by key name; the three dates are parsed last.
		val j = TMModelJson(json)
		id = j.long("id")
		details = j.string("details")
		email = j.string("email")
		name = j.string("name")
		opensToBrowser = j.boolean("opensToBrowser")
		phoneNumber = j.string("phoneNumber")
		style = j.string("style")
		type = j.string("type")
		urlForBanner = j.string("urlForBanner")
		urlForBannerLarge = j.string("urlForBannerLarge")
		urlForImage = j.string("urlForImage")
		urlForTouch = j.string("urlForTouch")
		timeChanged = j.date("timeChanged") ?: timeChanged
		timeCreated = j.date("timeCreated") ?: timeCreated
		timeExpires = j.date("timeExpires") ?: timeExpires
	}

	/**
	 * Exposed as nullable, although the backing dates always hold a value.
	 */
	val dateChanged: Date? get() = timeChanged
	val expirationDate: Date? get() = timeExpires
	fun doesOpenInBrowser(): Boolean = opensToBrowser

	/*************  FROM KHLoudBaseObrject Others  **************/
	override fun displayName():String {
		return ""
	}
	/**
	 * Converts timeChanged to epoch milliseconds through a Calendar and prefixes KHTime's
	 * descriptive date text with "Date: ".
	 */
	val dateString: String
		get() {
			val modifiedDate = timeChanged
			val cal = Calendar.getInstance()
			cal.time = modifiedDate
			return "Date: ${KHTime.getDescriptiveDateString(cal.timeInMillis)}"
		}

	/**
	 * Uses the same change time as dateString, but formats it as relative time after "Posted: ".
	 */
	val postedDateString: String
		get() {
			val modifiedDate = timeChanged
			val cal = Calendar.getInstance()
			cal.time = modifiedDate
			return "Posted: ${KHTime.getTimeAgoString(cal.timeInMillis)}"
		}

	/**
	 * Expired only when now is strictly after timeExpires, so an announcement built with no expiry
	 * date reads as expired as soon as any time has passed since construction.
	 */
	val isExpired: Boolean
		get() {
			val today = Date()
			return today.after(timeExpires)
		}

}
