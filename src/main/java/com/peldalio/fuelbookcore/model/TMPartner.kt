/*
 * Partner record holding header and cell color codes, a type and several counters, all fixed at
 * null or zero by their initializers. Its label is always empty.
 */
package com.peldalio.fuelbookcore.model

import khloud.KHImage
import khloud.KHLoudBaseObject
import java.util.Date

class TMPartner() : KHLoudBaseObject {
    override var id: Long = -1
    override var khEntityName: String = ""
    override var isDeleted: Boolean = false
    var timeCreated: Date = Date()
    var timeChanged: Date = Date()

    /**
     * These backing image fields stay private and null, and nothing outside this class reads them.
     */
    private val logo: KHImage? = null
    private val welcomeImage: KHImage? = null

    // Images are not exposed; the getters always return null
    fun getLogo(): KHImage? = null
    fun getWelcomeImage(): KHImage? = null
    val colorCodeForHeader: String? = null
    val colorCodeForCells: String? = null
    val countForFuelCodeUserForm:Int = 0
    val countForPartnerUsers:Int = 0
    val countForCoupons:Int = 0
    val type: String? = null
    val countForFleets: Int = 0
    val countFoDirectoryEntries: Int = 0

    /**
     * Returns an empty label for every partner, unlike the other models here, which build one from
     * a name.
     */
    fun displayName():String {
        return ""
    }
}
