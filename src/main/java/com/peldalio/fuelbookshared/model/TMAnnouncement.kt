package com.peldalio.fuelbookcore.model

import sync.KHLoudBaseObject
import util.DateFormatter
import java.util.Calendar
import java.util.Date

class TMAnnouncement: KHLoudBaseObject {

	val details: String? = null
	val email: String? = null
	val name: String? = null
	val opensToBrowser: Boolean = false
	val phoneNumber: String? = null
	val style: String? = null
	val type: String? = null


	val urlForBanner: String? = null
	val urlForBannerLarge: String? = null
	val urlForImage: String? = null
	val urlForTouch: String? = null

	/*************  FROM KHLoudBaseObjectProtocol   **************/
	override var id: Long =-1
	override var khEntityName  = ""

	override var timeChanged: Date = Date()
	override var timeCreated: Date = Date()
	val timeExpires: Date =  Date()

	override var isDeleted: Boolean = false

	/*************  FROM KHLoudBaseObrject Others  **************/
	override fun displayName():String {
		return ""
	}
	val dateString: String
		get() {
			val modifiedDate = timeChanged
			// Calendar.getInstance() uses the device's default time zone and locale.
			val cal = Calendar.getInstance()
			cal.time = modifiedDate
			return "Date: ${DateFormatter.formatDate(cal)}"
		}

	/**
	 * Like dateString, this reads timeChanged, not timeCreated.
	 */
	val postedDateString: String
		get() {
			val modifiedDate = timeChanged
			val cal = Calendar.getInstance()
			cal.time = modifiedDate
			return "Posted: ${DateFormatter.formatPostedDate(cal)}"
		}

	val isExpired: Boolean
		get() {
			val today = Date()
			// True only once now is strictly after timeExpires. With the default value, that is
			// any moment after the object is built.
			return today.after(timeExpires)
		}

}
