/*
 * Serializable entity pairing an optional service with an optional quantity; type defaults to the
 * class name, deletion to false, and both timestamps to null.
 */
package net.midario.tmframework.model

import base.BaseEntity
import g6.d_2
import kotlinx.serialization.Serializable

@Serializable
data class TMLocationService(
    override val id: Long,
    override val isDeleted: Boolean = false,
    override val timeChanged: d_2? = null,
    override val timeCreated: d_2? = null,
    override val type: String = "TMLocationService",
    var quantity: Int? = null,
    var service: TMService? = null
) : BaseEntity()
