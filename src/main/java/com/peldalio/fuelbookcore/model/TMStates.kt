/*
 * Holds the US and Canadian region maps read from JSON under the keys "US" and "CA". The first
 * time either list is requested, both maps are turned into TMState arrays sorted by name. If
 * either list comes out empty, a background repository refresh is started, and then the list for
 * the requested country is returned. The companion maps between the country filter labels and
 * StateType.
 */
package com.peldalio.fuelbookcore.model

import com.google.gson.annotations.SerializedName

import coroutines.DispatcherProvider
import coroutines.JobLauncher
import coroutines.ScopeFactory

import locator.RepositoryLocator

import com.google.gson.JsonObject

import common.RepositoryRefreshJob

class TMStates {

    enum class StateType(val stateName: String) {
        US("US"),
        Canada("Canada");
    }

    @SerializedName("US")
    var usJson: JsonObject? = null
        private set

    @SerializedName("CA")
    var caJson: JsonObject? = null
        private set

    var usStates: Array<TMState>? = null
    var caProvinces: Array<TMState>? = null

    fun getStatesForType(type: StateType): Array<TMState> {
        if (usStates == null) {
            var usStateList = arrayListOf<TMState>()
            if (usJson != null)
                // Each JSON entry maps an abbreviation to a name, so the key becomes the
                // abbreviation and the string value becomes the name.
                for (state in usJson!!.entrySet()) {
                    usStateList.add(TMState(state.value.asString, state.key, StateType.US))
                }
            // The array is cached even when it is empty, so later calls skip rebuilding until
            // usStates is set back to null. The same holds for caProvinces.
            usStates = usStateList.toTypedArray()
            if (usStates!!.size > 1)
                usStates!!.sortBy { it.name }
        }

        if (caProvinces == null) {
            var caProvinceList = arrayListOf<TMState>()
            if (caJson != null)
                for (province in caJson!!.entrySet()) {
                    caProvinceList.add(TMState(province.value.asString, province.key, StateType.Canada))
                }

            caProvinces = caProvinceList.toTypedArray()
            if (caProvinces!!.size > 1)
                caProvinces!!.sortBy { it.name }
        }


        // This check runs on every call while either list is empty and launches
        // RepositoryRefreshJob on a scope built from the IO dispatcher. The list built so far is
        // still returned below.
        if (usStates!!.isEmpty() || caProvinces!!.isEmpty()) {
            // No states were loaded, so start the repository's background job
            val repository = RepositoryLocator.repository()
            JobLauncher.launch(ScopeFactory.scopeOf(DispatcherProvider.io()), null, null, RepositoryRefreshJob(repository, null), 3, null)
        }
        // Any type other than US, which means Canada, gets the provinces.
        return when (type) {
            StateType.US -> usStates!!
            else -> {
                caProvinces!!
            }
        }
    }

    companion object {

        // Country List
        fun getFilterNames() : Array<String> {
            return arrayOf(StateType.US.stateName, StateType.Canada.stateName)
        }

        fun getTypeForString(title: String): StateType {
            // Only the exact label "Canada" selects Canada. Any other string, including "CA",
            // falls back to US.
            return if (title == StateType.Canada.stateName)
                StateType.Canada
            else
                StateType.US
        }
    }
}
