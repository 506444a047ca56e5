/*
 * Serializable entity carrying an optional name; type defaults to the class name, deletion to
 * false, and both timestamps to null.
 */
package net.midario.tmframework.model

import base.BaseEntity
import g6.d_2
import kotlinx.serialization.Serializable

@Serializable
data class TMMarketCategory(
    override val id: Long,
    override val isDeleted: Boolean = false,
    override val timeChanged: d_2? = null,
    override val timeCreated: d_2? = null,
    override val type: String = "TMMarketCategory",
    var name: String? = null
) : BaseEntity()
