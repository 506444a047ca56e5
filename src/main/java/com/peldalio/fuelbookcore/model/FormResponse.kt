package com.peldalio.fuelbookcore.model

import serialization.JsonFieldName

class FormResponse (
        @JsonFieldName("token") val token: String,
        @JsonFieldName("discountProgram") val discountProgram: TMDiscountProgram?,
        @JsonFieldName("useDefaultColors")  val useDefaultColors:Boolean,
        @JsonFieldName("fleet") val fleet: TMFleet?,
        @JsonFieldName("partner") val partner: TMPartner?
) {

}
