/*
 * Holds the Gson-deserialized result of a form request: a token, a default-colors flag, and an
 * optional discount program, fleet and partner.
 */
package com.peldalio.fuelbookcore.model

import com.google.gson.annotations.SerializedName

class FormResponse (
        @SerializedName("token") val token: String,
        @SerializedName("discountProgram") val discountProgram: TMDiscountProgram?,
        @SerializedName("useDefaultColors")  val useDefaultColors:Boolean,
        @SerializedName("fleet") val fleet: TMFleet?,
        @SerializedName("partner") val partner: TMPartner?
) {

}
