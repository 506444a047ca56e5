/*
 * Holds one discount program record as a kotlinx-serializable data class extending BaseEntity,
 * with inherited identity, deletion and timestamp fields followed by display, visibility and
 * fuel-type settings.
 */
package net.midario.tmframework.model

import entity.BaseEntity
import entity.Logo
import g6.d_2
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a record may be built or decoded with any field absent; id then
 * becomes -1, and the nullable flags stay null rather than false.
 */
@Serializable
data class TMDiscountProgram(
    override val id: Long = -1,
    override val isDeleted: Boolean = false,

    override val timeChanged: d_2? = null,
    override val timeCreated: d_2? = null,
    override val type: String = "TMDiscountProgram",

    val code: String? = null,
    val colorCodeForCells: String? = null,
    val colorCodeForHeader: String? = null,
    val defaultSortOrderEnumValue: String? = null,
    val enableFuelTypeDiesel: Boolean? = null,
    val enableFuelTypeGas: Boolean? = null,
    val enableFuelTypeEV: Boolean? = null,
    val hideMarket: Boolean? = null,
    val hidePrices: Boolean? = null,
    val hideRoutes: Boolean? = null,
    val hideRankingLabel: Boolean? = null,
    val includesPricesForAllLocations: Boolean? = null,
    val logo: Logo? = null,
    val name: String? = null,
    val tCheckSiteType: String? = null,
    val allowsServiceOption: Boolean? = null,
    val usDotNumber: String? = null,
    val useDefaultColors: Boolean? = null,
): BaseEntity()
