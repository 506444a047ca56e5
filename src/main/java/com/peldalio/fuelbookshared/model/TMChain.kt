/*
 * Represents a station chain with a name, a type and a map pin icon URL, filled from web-service
 * JSON or left empty. Its display name, filter name and toString all return the name, or an empty
 * string when it is null. Equality compares only ids.
 */
package com.peldalio.fuelbookshared.model

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.util.Date

class TMChain: KHLoudBaseObject, IFilterable {
	/**
	 * The Gson key matches the one the JSON constructor reads by hand, so both paths fill the same
	 * field.
	 */
	@SerializedName("stringURLForMapPinIcon")
	var URLForMapPin: String? = null
	var name: String? = null
	var type: String? = null
	constructor()

	/** From the chain JSON of the web service; a null json gives an empty chain (id -1). */
	constructor(json: JSONObject?) {
		val j = TMModelJson(json)
		id = j.long("id")
		URLForMapPin = j.string("stringURLForMapPinIcon")
		name = j.string("name")
		type = j.string("type")
	}
	/*************  FROM KHLoudBaseObjectProtocol   **************/
	override var id: Long = -1
	override var khEntityName = ""

	override var timeChanged: Date = Date()
	override var timeCreated: Date = Date()

	override var isDeleted: Boolean = false

	/*************  FROM KHLoudBaseObrject Others  **************/
	override fun displayName(): String {
		val nm = name
		return if (nm == null) "" else nm
	}
	override fun filterableDisplayName(): String {
		return displayName()
	}
	/*************  FROM intenral  **************/
	override fun equals(other: Any?): Boolean {
		// Two chains with the same id are equal whatever their names, so two chains that both keep
		// the default id of -1 compare equal.
		return if (other == null || !(other is TMChain)) {
			false
		}
		else {
			this.id == other.id
		}

	}
	override fun toString(): String {
		return displayName()
	}
}
