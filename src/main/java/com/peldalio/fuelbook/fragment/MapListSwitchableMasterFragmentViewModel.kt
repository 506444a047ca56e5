/*
 * Holds the fuel price search results behind a fragment that switches between map and list. A
 * search callback replaces fullResults, sorts it with the last comparator, picks bestPrice and
 * posts the list to results, while filterListForFilterType posts a filtered copy instead.
 * updateLocation stamps the user's position on each entry, and doPowerSearch reruns it with the
 * stored lat/lon. sortOrdinal, loaded by resetData, decides whether bestPrice compares
 * IFTA-adjusted prices.
 */
package com.peldalio.fuelbook.fragment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldalio.fuelbook.FuelbookApp
import com.peldalio.fuelbook.data.FuelPriceSearchHelper
import com.peldalio.fuelbookshared.model.TMFuelFilterType
import com.peldalio.fuelbookshared.model.TMFuelPrice
import com.peldalio.fuelbookshared.model.TMLocation
import com.peldalio.fuelbookshared.model.TMPrice
import com.peldalio.fuelbookshared.model.TMSortType
import kotlin.comparisons.compareBy
import timber.log.Timber

class MapListSwitchableMasterFragmentViewModel : ViewModel() {
    /**
     * results may hold the same list object as fullResults or a filtered copy, so an in-place sort
     * of it can reorder fullResults too.
     */
    val results = MutableLiveData<ArrayList<TMPrice>>()
    var fullResults = ArrayList<TMPrice>()
    var bestPrice: TMPrice? = null
    /**
     * lat and lon stay null until updateLocation runs; doPowerSearch passes them on as they are.
     */
    private var lat: Double? = null
    private var lon: Double? = null
    var sortOrdinal = MutableLiveData<Int>()
    /**
     * Null until sortForSortType runs; while null, retrieved and filtered lists keep their arrival
     * order.
     */
    private var currentComparator: Comparator<TMPrice>? = null

    fun resetData() {
        results.postValue(null)
        fullResults = ArrayList()
        val prefs = FuelbookApp.instance.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)
        // Set with value, so this needs the main thread; falls back to ordinal 0 when no default
        // sort is saved.
        sortOrdinal.value = prefs.getInt("defaultSort", 0)
    }

    fun doQuickSearch(latitude: Double, longitude: Double) {
        val fuelSearch = FuelPriceSearchHelper.instance!!

        fuelSearch.doQuickSearch(latitude, longitude, object : FuelPriceSearchHelper.GetObjectsListener<TMPrice> {
            override fun onObjectsRetrieved(objects: ArrayList<TMPrice>) {
                fullResults = objects
                val comp = currentComparator
                if (comp != null) {
                    fullResults.sortWith(comp)
                }
                determineBestPrice()
                results.postValue(fullResults)
            }
        })
    }

    fun doPowerSearch() {
        val fuelSearch = FuelPriceSearchHelper.instance!!

        fuelSearch.doPowerSearch(lat, lon, object : FuelPriceSearchHelper.GetObjectsListener<TMPrice> {
            override fun onObjectsRetrieved(objects: ArrayList<TMPrice>) {
                fullResults = objects
                val comp = currentComparator
                if (comp != null) {
                    fullResults.sortWith(comp)
                }

                Timber.d("power search lat/lon check")
                // With a position, updateLocation stamps distances and posts, but it posts nothing
                // for an empty list, so that case is posted here.
                if(lat == null || lon == null) {
                    determineBestPrice()
                    results.postValue(fullResults)
                }
                else {
                    updateLocation(lat!!, lon!!)
                    if (fullResults.isEmpty())
                        results.postValue(fullResults)
                }
            }
        })
    }

    fun updateLocation(latitude: Double, longitude: Double) {
        lat = latitude
        lon = longitude

        Timber.d("setting lat/lon")
        // An empty list posts nothing, though lat/lon are still kept for the next power search.
        if (fullResults.isNotEmpty()) {
            for (r in fullResults) {
                // Only TMFuelPrice and TMLocation entries get the position; other TMPrice types
                // are left unchanged.
                if (r is TMFuelPrice) {
                    r.setUserLatitudeAndLongitude(latitude, longitude)
                } else if (r is TMLocation) {
                    r.setUserLatitudeAndLongitude(latitude, longitude)
                }
            }

            determineBestPrice()
            results.postValue(fullResults)
        }
    }

    fun sortForSortType(comparator: Comparator<TMPrice>) {
        // Sorts whatever list is displayed now in place; if nothing is displayed, only the
        // comparator is stored for the next search or filter.
        val displayed = results.value
        if (displayed != null) {
            displayed.sortWith(comparator)
            results.postValue(displayed)
        }
        currentComparator = comparator
    }

    /**
     * Ranks by price ascending, the IFTA-less amount in IFTA view, ties going to the nearer entry:
     * two at 3.10 with distances 5 and 2 pick the one at 2. sortedWith works on a copy, so
     * fullResults keeps its order.
     */
    fun determineBestPrice() {
        // Set the best price in the list based on the sort view (IFTA or not)
        val byPrice = fullResults.sortedWith(compareBy({if (isIftaView()) it.fuelPriceAmountLessIFTA else it.fuelPriceAmount},{it.distanceAsDouble()}))
        if(byPrice.isNotEmpty()) {
            bestPrice = byPrice[0]
        }
        else {
            bestPrice = null
        }
    }

    /**
     * Always starts from fullResults, so each filter replaces the last rather than stacking.
     * Entries with a price of zero or less for the chosen fuel are dropped, and the rest keep the
     * last chosen sort.
     */
    fun filterListForFilterType(type: TMFuelFilterType) {
        // Add results to a local list that match the criteria of the filtering, then post that list to the results to update the map and list display
        val resultsToFilter = fullResults

        val filteredResults = ArrayList<TMPrice>()
        for (price in resultsToFilter) {
            when (type) {
                TMFuelFilterType.GAS -> if (price.fuelPriceGas > 0) {
                    filteredResults.add(price)
                }
                TMFuelFilterType.DIESEL -> if (price.fuelPriceDiesel > 0) {
                    filteredResults.add(price)
                }
                TMFuelFilterType.DEF -> if (price.fuelPriceDEF > 0) {
                    filteredResults.add(price)
                }
                TMFuelFilterType.CNG -> if (price.fuelPriceCNG > 0) {
                    filteredResults.add(price)
                }
                TMFuelFilterType.LNG -> if (price.fuelPriceLNG > 0) {
                    filteredResults.add(price)
                }
            }
        }
        currentComparator?.let { filteredResults.sortWith(it) }

        // A fresh list is posted, so a later sortForSortType on it leaves fullResults unchanged.
        results.postValue(ArrayList(filteredResults))
    }

    fun isIftaView() : Boolean {
        val sortOrd = sortOrdinal.value
        // A null sortOrdinal counts as not IFTA.
        return  sortOrd != null && sortOrd == TMSortType.IFTA.ordinal
    }

}
