package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.R.string as StringResourceIds

import android.content.res.Resources

/**
 * The sort types a white-label app offers. Their order matches TMSortType, so DISTANCE has the
 * same ordinal in both.
 */
enum class TMWLSortType(var id: Int) {
    PRICE(StringResourceIds.sortByPrice),
    DISTANCE(StringResourceIds.sortByDistance);

    fun getName(res: Resources) = res.getString(id)

    override fun toString() = this.name

    companion object {
        /**
         * Labels keep declaration order, so index i matches values()[i].
         */
        @JvmStatic
        fun getArrayList(res: Resources): ArrayList<String> {
            val arrayList = arrayListOf<String>()

            for (type in TMWLSortType.values()) {
                arrayList.add(type.getName(res))
            }
            return arrayList
        }
    }
}
