/*
 * Lists the fuel filter choices, each paired with a string resource ID that getName resolves to a
 * localized label through Resources.
 */
package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.R
import android.content.res.Resources

enum class TMFuelFilterType(var id: Int) {
    DIESEL(R.string.fuel_type_diesel),
    GAS(R.string.fuel_type_gas),
    DEF(R.string.fuel_type_def),
    CNG(R.string.fuel_type_cng),
    LNG(R.string.fuel_type_lng);

    fun getName(r: Resources): String {
        return r.getString(id)
    }

    /**
     * Returns the constant name, such as DIESEL, not the localized label from getName.
     */
    override fun toString(): String {
        return name
    }

    companion object {

        /**
         * Labels come out in declaration order, so list index 2 holds the DEF label.
         */
        fun getArrayList(r: Resources): ArrayList<String> {
            val list = ArrayList<String>()
            for (type in TMFuelFilterType.values()) {
                list.add(type.getName(r))
            }
            return list
        }
    }
}
