/*
 * Requires an implementer to supply the name used when filtering it.
 */
package com.peldalio.fuelbookshared.model

interface IFilterable {
    fun filterableDisplayName(): String
}
