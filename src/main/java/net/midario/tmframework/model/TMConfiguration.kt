/*
 * Serializable entity holding enable flags for the diesel, gas and EV fuel types plus a
 * nearby-search width and height in degrees; each of these properties is mutable, nullable and
 * defaults to null.
 */
package net.midario.tmframework.model

import entity.BaseEntity
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TMConfiguration(
    override val id: Long,
    override val isDeleted: Boolean = false,

    // Base Entity
    override val timeChanged: Instant? = null,
    override val timeCreated: Instant? = null,
    override val type: String = "TMConfiguration",

    // Properties
    var enableFuelTypeDiesel: Boolean? = null,
    var enableFuelTypeGas: Boolean? = null,
    var enableFuelTypeEV: Boolean? = null,
    var nearbySearchHeightDegrees: Double? = null,
    var nearbySearchWidthDegrees: Double? = null,

) :  BaseEntity()
