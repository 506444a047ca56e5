package com.peldalio.fuelbookcore.model

import sync.KHLoudBaseObject
import serialization.JsonFieldName
import java.util.Date

class TMChain: KHLoudBaseObject, IFilterable {
	@JsonFieldName("stringURLForMapPinIcon")
	var URLForMapPin: String? = null
	val name: String? = null
	val type: String? = null
	/*************  FROM KHLoudBaseObjectProtocol   **************/
	override var id: Long = -1
	override var khEntityName = ""

	override var timeChanged: Date = Date()
	override var timeCreated: Date = Date()

	override var isDeleted: Boolean = false

	/*************  FROM KHLoudBaseObrject Others  **************/
	override fun displayName(): String {
		val nm = name
		// A null name becomes "", which toString and filterableDisplayName also return.
		return if (nm == null) "" else nm
	}
	override fun filterableDisplayName(): String {
		return displayName()
	}
	/*************  FROM intenral  **************/
	override fun equals(other: Any?): Boolean {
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
