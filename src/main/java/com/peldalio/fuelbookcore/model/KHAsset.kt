/*
 * Describes a synced media asset: its resource and thumbnail URLs, size, duration, type, caption,
 * alignment and version data, plus the base-object id, timestamps and deletion flag it overrides.
 * The alignment is stored as a raw string and read back as an enum through alignmentType, which
 * matches it against the private constants in the companion object. The save file name is built
 * from the id and the resource URL each time it is read, so both should be set first.
 */
package com.peldalio.fuelbookcore.model

import sync.KHLoudBaseObject
import android.net.Uri
import java.util.Date

open class KHAsset: KHLoudBaseObject {


	enum class Alignment {
		leftTop, centerTop, rightTop, left, center, right, leftBottom, centerBottom, rightBottom, notSet
	}

	var alignment: String? = null

	// Maps the stored alignment string to its enum value
	val alignmentType: Alignment
		@JvmName("getAlignment")
		get()  {
			val phrase = alignment
			// Compares the string against each of the nine alignment constants in turn, so
			// "image-align-center-bottom" gives centerBottom; any other string, including an empty
			// one, falls through to notSet.
			return if (phrase != null) { if (phrase == ALIGNMENT_LEFT_TOP) {
				Alignment.leftTop
			} else if (alignment == ALIGNMENT_CENTER_TOP) {
				Alignment.centerTop
			} else if (alignment == ALIGNMENT_RIGHT_TOP) {
				Alignment.rightTop
			} else if (alignment == ALIGNMENT_LEFT) {
				Alignment.left
			} else if (alignment == ALIGNMENT_CENTER) {
				Alignment.center
			} else if (alignment == ALIGNMENT_RIGHT) {
				Alignment.right
			} else if (alignment == ALIGNMENT_LEFT_BOTTOM) {
				Alignment.leftBottom
			} else if (alignment == ALIGNMENT_CENTER_BOTTOM) {
				Alignment.centerBottom
			} else if (alignment == ALIGNMENT_RIGHT_BOTTOM) {
				Alignment.rightBottom
			} else {
				Alignment.notSet
			} } else {
				return Alignment.notSet
			}
		}

	var assetType: String? = null

	var caption: String? = null

	var durationInSeconds: Int = 0

	var externalResourceIdentifier: String? = null

	/**
	 * Joins the id and the last path segment of the resource URL, so id 42 with a URL ending in
	 * /img/photo.png gives "42_photo.png".
	 */
	val fileNameForFileSave: String
		get() {
			val urlAsset = Uri.parse(stringUrlForResource)
			return "${id}_${urlAsset.lastPathSegment}"
		}

	var height: Int = 0

	override var id: Long = 0

	override var khEntityName: String = "KHAsset"

	var mimeType: String? = null

	var name: String? = null

	var scaleVersion: Int = 0

	var source: String? = null

	var stringUrlForResource: String? = null

	var stringUrlForThumbnail: String? = null

	override var timeChanged: Date = Date()

	override var timeCreated: Date = Date()

	var version: Int = 0

	var width: Int = 0

	/**
	 * Assets count as available unless this is cleared.
	 */
	var isAvailable: Boolean = true

	override var isDeleted: Boolean = false

	var isPortrait: Boolean? = null

	var isScaleVersionIsAvailable: Boolean = false

	/**
	 * The exact strings that alignmentType recognises; each maps to one enum value other than
	 * notSet.
	 */
	companion object {
		private const val ALIGNMENT_LEFT_TOP = "image-align-left-top"
		private const val ALIGNMENT_CENTER_TOP = "image-align-center-top"
		private const val ALIGNMENT_RIGHT_TOP = "image-align-right-top"
		private const val ALIGNMENT_LEFT = "image-align-left"
		private const val ALIGNMENT_CENTER = "image-align-center"
		private const val ALIGNMENT_RIGHT = "image-align-right"
		private const val ALIGNMENT_LEFT_BOTTOM = "image-align-left-bottom"
		private const val ALIGNMENT_CENTER_BOTTOM = "image-align-center-bottom"
		private const val ALIGNMENT_RIGHT_BOTTOM = "image-align-right-bottom"
	}



	override fun displayName():String {
		return "KHAsset"
	}



}
