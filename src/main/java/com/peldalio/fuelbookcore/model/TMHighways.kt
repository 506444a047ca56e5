/*
 * Holds highway name lists read from JSON, with Gson filling the fields by their SerializedName
 * keys under a US object and a Canada object. getHighways picks the list or lists for a
 * HighwayType and wraps each name in a TMHighway tagged with that type. The companion gives the
 * filter titles and maps a title back to its type.
 */
package com.peldalio.fuelbookcore.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class TMHighways {
    class UnitedStates {
        @SerializedName("US Interstates")
        var interstates: Array<String>? = null
            private set

        @SerializedName("US Highways")
        var highways: Array<String>? = null
            private set

        @SerializedName("US State Highways")
        var stateHighways: Array<String>? = null
            private set
    }

    class Canada {
        @SerializedName("CA Highways")
        var highways: Array<String>? = null
            private set

        @SerializedName("CA Routes")
        var routes: Array<String>? = null
            private set

        @SerializedName("CA Trans Canadian")
        var transCanadian: Array<String>? = null
            private set

        @SerializedName("CA State Highways")
        var stateHighways: Array<String>? = null
            private set
    }

    enum class HighwayType(val title: String) {
        UsInterstate("US Interstates"), UsHighways("US Highways"),
        /**
         * Canadian's title is Canada, which matches none of the JSON keys, so it only serves as a
         * filter name.
         */
        UsStateHighways("US State Highways"), Canadian("Canada")
    }

    /**
     * This is null when the JSON has no such object, and getHighways then returns an empty array
     * for the matching types.
     */
    var CA: Canada? = null
        private set
    var US: UnitedStates? = null
        private set
        private fun stringArrayToObjectArray(arrayOfStr: Array<String>?, type: HighwayType): Array<TMHighway?> {
            // A null list yields an empty array rather than null, and order and duplicates are
            // kept.
            val arrayListToReturn = ArrayList<TMHighway?>()
            if (arrayOfStr != null) {
                for (s: String in arrayOfStr) {
                    arrayListToReturn.add(TMHighway(s, type))
                }
            }
            return arrayListToReturn.toTypedArray()
        }

        fun getHighways(type: HighwayType): Array<TMHighway?> {
            // The when covers every enum constant, so no else branch is needed.
            val arrayOfStr: Array<String>? = when (type) {
                HighwayType.UsInterstate -> US?.interstates
                HighwayType.UsHighways -> US?.highways
                HighwayType.UsStateHighways -> US?.stateHighways
                HighwayType.Canadian -> {
                    // Joins the four Canadian lists in a fixed order, skipping any that are null
                    // and keeping duplicates; for example, two highways and one route give three
                    // entries, all tagged Canadian.
                    val canadianHighways = ArrayList<String>()
                    CA?.highways?.let { canadianHighways.addAll(it) }
                    CA?.routes?.let { canadianHighways.addAll(it) }
                    CA?.transCanadian?.let { canadianHighways.addAll(it) }
                    CA?.stateHighways?.let { canadianHighways.addAll(it) }
                    canadianHighways.toTypedArray()
                }
            }
            return stringArrayToObjectArray(arrayOfStr, type)
        }

    companion object {
        /**
         * The getter builds a fresh array on each read, in enum order.
         */
        val filtersNames: Array<String?>
            get() = arrayOf(HighwayType.UsInterstate.title, HighwayType.UsHighways.title,
                HighwayType.UsStateHighways.title, HighwayType.Canadian.title)
        val filtersNamesUsOnly: Array<String?>
            /**
             * Filter names for the US highway types only, without Canada.
             * @return array of strings for each filter name
             */
            get() = arrayOf(HighwayType.UsInterstate.title, HighwayType.UsHighways.title,
                HighwayType.UsStateHighways.title)

        /**
         * Returns UsInterstate for any title that matches no other type.
         * @param title string that refers to one of the filter names
         * @return type enum for that filter string
         */
        fun getHighwayTypeForString(title: String): HighwayType {
            // Matching is exact and case-sensitive, so canada, or a title with extra spaces, maps
            // to UsInterstate.
            return when (title) {
                HighwayType.UsStateHighways.title -> {
                    HighwayType.UsStateHighways
                }
                HighwayType.UsHighways.title -> {
                    HighwayType.UsHighways
                }
                HighwayType.Canadian.title -> {
                    HighwayType.Canadian
                }
                else -> {
                    HighwayType.UsInterstate
                }
            }
        }
    }
}
