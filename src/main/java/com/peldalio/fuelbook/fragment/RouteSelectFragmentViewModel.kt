/*
 * Runs a fuel price search along a route and exposes it as LiveData: the search helper reports
 * each round through searchProgress and the final list through searchResults, both set with
 * postValue so the callbacks may arrive off the main thread.
 */
package com.peldalio.fuelbook.fragment

import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldalio.fuelbook.data.FuelPriceSearchHelper
import com.peldalio.fuelbookshared.model.TMPrice

class RouteSelectFragmentViewModel : ViewModel() {

    val searchProgress = MutableLiveData<ProgressInfo>()
    val searchResults = MutableLiveData<ArrayList<TMPrice>>()

    class ProgressInfo(val currentRound: Int, val totalRounds: Int) {}

    /**
     * A null location passes null latitude and longitude to the helper.
     */
    fun doRouteSearch(userLocation: Location?) {
        val fuelSearch = FuelPriceSearchHelper.instance!!
        fuelSearch.doRoutingSearch(
            userLocation?.latitude,
            userLocation?.longitude,
            object : FuelPriceSearchHelper.PowerSearchForRouteProgressCallback {
            override fun onObjectsRetrieved(objects: ArrayList<TMPrice>) {
                searchResults.postValue(objects)
            }

            override fun updateProgress(currentRound: Int, totalRounds: Int) {
                searchProgress.postValue(ProgressInfo(currentRound, totalRounds))
            }
        })
    }
}
