// Stands in for the maker's thunderkhloud KHLoudBaseObject (not published): the members every
// cloud entity carries, which the Gson models override.
package net.midario.thunderkhloud.lightning.model

import java.util.Date

interface KHLoudBaseObject {
    var id: Long
    var khEntityName: String
    var timeChanged: Date
    var timeCreated: Date
    var isDeleted: Boolean
    fun displayName(): String
}
