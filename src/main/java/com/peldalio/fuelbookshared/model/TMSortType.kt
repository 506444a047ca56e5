package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.R

import android.content.res.Resources

/**
 * These Sort Types are displayed and available to UI components, and occasionally used for sorting.
 */
enum class TMSortType(var id: Int) {
    PRICE(R.string.sortByPrice),
    DISTANCE(R.string.sortByDistance),
    IFTA(R.string.sortByIfta);

    /**
     * id is a string resource, so the label follows the device language.
     */
    fun getName(res: Resources) = res.getString(id)

    override fun toString() = this.name

    companion object {
        /**
         * Labels keep declaration order, so index i matches values()[i].
         */
        @JvmStatic
        fun getArrayList(res: Resources): ArrayList<String> {
            val arrayList = arrayListOf<String>()

            for (type in TMSortType.values()) {
                arrayList.add(type.getName(res))
            }
            return arrayList
        }
    }
}
