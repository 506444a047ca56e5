package com.peldalio.fuelbookshared.model

import net.midario.khtoolbox.data.KHRootObject
import org.json.JSONObject
import java.util.Date

/**
 * Reads the JSON a Kotlin model is built from with the same rules as the Java models (absent or
 * JSON null gives null, -1, 0 or false; dates are ISO-8601).
 */
internal class TMModelJson(json: JSONObject?) : KHRootObject(json) {
	override fun getModelName(): String = "TMModelJson"
	fun string(key: String): String? = stringValueForKey(key)
	fun long(key: String): Long = longValueForKey(key)
	fun boolean(key: String): Boolean = booleanValueForKey(key)
	fun date(key: String): Date? = calendarForKey(key)?.time
}
