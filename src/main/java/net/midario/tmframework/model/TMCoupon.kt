/*
 * Holds a coupon as an immutable serializable BaseEntity, adding offer text, links, price,
 * location, categories, apps and video to the shared id, deletion flag, timestamps and type. Only
 * location, name, timeExpires and urlForImage are readable outside the class.
 */
package net.midario.tmframework.model

import time.Timestamp
import kotlinx.serialization.Serializable
import entity.BaseEntity

/**
 * Every parameter except id has a default, so decoding needs only id, and absent fields stay null
 * or empty.
 */
@Serializable
data class TMCoupon(
    override val id: Long,
    override val isDeleted: Boolean = false,

    // MARK: - Constants

    override val timeChanged: Timestamp? = null,
    override val timeCreated: Timestamp? = null,

    override val type: String = "TMCoupon",

    // MARK: - Properties

    private val apps: List<TMApp> = emptyList(),
    private val badge: String? = null,
    private val buttonTitle: String? = null,
    private val buttonURL: String? = null,
    private val details: String? = null,
    private val disclaimer: String? = null,
    private val itemPrice: Double? = null,
    val location: TMLocation? = null,
    private val marketCategories: List<TMMarketCategory> = emptyList(),
    val name: String? = null,
    private val terms: String? = null,
    val timeExpires: Timestamp? = null,
    private val title: String? = null,
    val urlForImage: String? = null,
    private val video: TMVideo? = null,
): BaseEntity()
