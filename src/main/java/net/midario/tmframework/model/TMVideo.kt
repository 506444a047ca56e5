/*
 * Describes one video as an immutable serializable entity with an id, deletion flag, optional
 * name, video and preview-image URLs, and timestamps.
 */
package net.midario.tmframework.model

import time.Timestamp
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import entity.BaseEntity

/**
 * Only id is required; type defaults to "TMVideo".
 */
@Serializable
data class TMVideo (
    override val id: Long,
    override val isDeleted: Boolean = false,

    override val timeChanged: Instant? = null,
    override val timeCreated: Instant? = null,
    override val type: String = "TMVideo",

    val name: String? = null,
    val stringURL: String? = null,
    val stringURLForPreviewImage: String? = null,
    val timePosted: Timestamp? = null
) : BaseEntity()
