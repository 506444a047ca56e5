package com.peldalio.fuelbookshared.model

import com.peldalio.fuelbookshared.R.string as StringResourceIds
import android.content.res.Resources

/**
 * id holds a string resource id, which getName resolves through Resources.
 */
enum class TMFuelFilterType(var id: Int) {
    DIESEL(StringResourceIds.fuel_type_diesel),
    GAS(StringResourceIds.fuel_type_gas),
    DEF(StringResourceIds.fuel_type_def),
    CNG(StringResourceIds.fuel_type_cng),
    LNG(StringResourceIds.fuel_type_lng);

    fun getName(r: Resources): String {
        return r.getString(id)
    }

    /**
     * Returns the constant name, not the localized label.
     */
    override fun toString(): String {
        return name
    }

    companion object {

        /**
         * Labels are added in declaration order, so each list index matches the constant's
         * ordinal.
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
