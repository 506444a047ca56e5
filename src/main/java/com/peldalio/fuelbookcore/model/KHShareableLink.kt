/*
 * Collects the parts of a share link and renders them in toString as a base URL followed by query
 * parameters.
 */
package com.peldalio.fuelbookcore.model

class KHShareableLink {

	var actionName: String? = null

	var desktopDestination: String? = null

	var optionalArguments: HashMap<String, String>? = null

	var shareLinkAppStoreID: String? = null

	var shareLinkBaseURL: String? = null

	var shareLinkDomain: String? = null

	var shareLinkPlayStoreID: String? = null

	var shareLinkUrlScheme: String? = null

	/**
	 * The domain parameter is always emitted; the other fields are appended only when non-null, in
	 * fixed order, so base B with domain d and action open gives B?domain=d&action=open.
	 */
	override fun toString(): String {
		var linkString = "${shareLinkBaseURL}?domain=$shareLinkDomain"

		shareLinkUrlScheme?.let { linkString += "&urlScheme=$it" }

		actionName?.let { linkString += "&action=$it" }

		shareLinkPlayStoreID?.let { linkString += "&playStoreID=$it" }

		shareLinkAppStoreID?.let { linkString += "&appStoreID=$it" }

		desktopDestination?.let { linkString += "&desktopDestination=$it" }

		// Extra arguments come last, in the HashMap's key iteration order.
		optionalArguments?.let {
			for (key in it.keys) {
				linkString += String.format("&%s=%s", key, it[key])
			}
		}

		return linkString
	}
}
