package com.peldalio.fuelbookshared.model

import android.content.res.Resources

/**
 * The sort types a white-label app offers: the first ones of TMSortType, in its order, so DISTANCE
 * has the same ordinal in both.
 */
enum class TMWLSortType {
    PRICE,
    DISTANCE;

    companion object {
        /**
         * TMSortType's labels for these types; index i matches values()[i].
         */
        @JvmStatic
        fun getArrayList(res: Resources): ArrayList<String> =
            ArrayList(values().map { TMSortType.valueOf(it.name).getName(res) })
    }
}
