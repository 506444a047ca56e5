/*
 * Keeps one shared search helper that loads the lists of states, highways, services and chains
 * from the web service on background threads, and holds the user's filter choices. Lookups made
 * before a list has loaded are queued as adapter listeners in initializationListenerAdapters. The
 * initializationListener fans each "loaded" event out to those adapters on the main thread. Quick,
 * power and route searches call FuelPriceSearchController on a worker thread and post each result
 * back to the main looper. A route search first inserts extra points along the route, then thins
 * them out, and runs one power search for each batch of at most eight points.
 */
package com.peldalio.fuelbook.data

import android.os.Handler
import android.os.Looper
import com.peldalio.fuelbook.FuelbookApp
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController
import com.peldalio.fuelbookshared.controller.HighwayController
import com.peldalio.fuelbookshared.controller.ServiceController
import com.peldalio.fuelbookshared.controller.StateController
import com.peldalio.fuelbookshared.controller.TMWebService
import com.peldalio.fuelbookshared.model.FuelbookApplicationType
import com.peldalio.fuelbookshared.model.TMChain
import com.peldalio.fuelbookshared.model.TMHighway
import com.peldalio.fuelbookshared.model.TMPrice
import com.peldalio.fuelbookshared.model.TMService
import com.peldalio.fuelbookshared.model.TMState
import com.google.android.gms.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

class FuelPriceSearchHelper {
    companion object {
        /**
         * Created on first read of the getter, so the constructor's four loads start then;
         * assigning null makes the next read build a new helper and load everything again.
         */
        var instance: FuelPriceSearchHelper? = null
            get() {
                if (field == null) {
                    field = FuelPriceSearchHelper()
                }
                return field!!
            }
    }

    /**
     * Chosen once when the helper is built, from isWhiteLabel, and passed to every web-service and
     * search call.
     */
    internal var _type: FuelbookApplicationType =
        if (FuelbookApp.instance.isWhiteLabel) FuelbookApplicationType.QUICK else FuelbookApplicationType.NORMAL
    internal var _code: String? = null
    private var stateController: StateController? = null
    private var highwayController: HighwayController? = null
    private var serviceController: ServiceController? = null
    /**
     * Stays null until initializeChains stores a result; getChains uses that null to decide
     * whether to answer now or queue the listener.
     */
    private var allChains: ArrayList<TMChain>? = null
    var fuelPriceSearchController: FuelPriceSearchController = FuelPriceSearchController()
    var routeSearchResults: ArrayList<TMPrice>? = null

    private var _selectedChains: ArrayList<TMChain>? = null
    private var _selectedHighways: ArrayList<TMHighway>? = null
    private var _selectedStates: ArrayList<TMState>? = null
    private var _selectedServices: ArrayList<TMService>? = null

    /**
     * When not null it makes hasFilters true, and it is the route that doRoutingSearch and the
     * first doPowerSearch overload search along.
     */
    var selectedRoute: List<LatLng>? = null

    interface GetObjectsListener<T> {
        fun onObjectsRetrieved(objects: ArrayList<T>)
    }

    /**
     * Gets one updateProgress call for each finished batch, before the single onObjectsRetrieved
     * with the combined sorted list.
     */
    interface PowerSearchForRouteProgressCallback : GetObjectsListener<TMPrice> {
        fun updateProgress(currentRound: Int, totalRounds: Int)
    }

    /**
     * Gives empty bodies for all four events, so each queued lookup overrides only the event it
     * waits for.
     */
    private abstract class InitializationListenerAdapter : InitializationListener {
        override fun onStateControllerInitialized() {}

        override fun onHighwayControllerInitialized() {}

        override fun onServiceControllerInitialized() {}

        override fun onChainsControllerInitialized() {}
    }

    private val initializationListenerAdapters = ArrayList<InitializationListenerAdapter>()

    /**
     * Each event is delivered inside a Runnable posted to the main looper, and it is passed to
     * every queued adapter. An adapter removes itself in a second posted Runnable, so the removal
     * runs only after this loop has finished going over the list.
     */
    private var initializationListener: InitializationListener =
        object : InitializationListener {

            override fun onStateControllerInitialized() {
                for (listener in initializationListenerAdapters) {
                    listener.onStateControllerInitialized()
                }
            }

            override fun onHighwayControllerInitialized() {
                for (listener in initializationListenerAdapters) {
                    listener.onHighwayControllerInitialized()
                }
            }

            override fun onServiceControllerInitialized() {
                for (listener in initializationListenerAdapters) {
                    listener.onServiceControllerInitialized()
                }
            }

            override fun onChainsControllerInitialized() {
                for (listener in initializationListenerAdapters) {
                    listener.onChainsControllerInitialized()
                }
            }
        }

    private interface InitializationListener {
        fun onStateControllerInitialized()
        fun onHighwayControllerInitialized()
        fun onServiceControllerInitialized()
        fun onChainsControllerInitialized()
    }

    /**
     * Loads states on a new thread. If the US list comes back empty, the method calls itself and
     * starts another thread, and this repeats with no limit or delay until some US states arrive.
     * Only then is the state event posted.
     */
    internal fun initializeStateController() {
        Thread {
            stateController = TMWebService.getStateController(
                FuelbookApp.instance, _type
            )
            // Only the US list is checked: a controller whose US list is empty counts as not
            // loaded, even if it holds other states.
            if (stateController!!.getStates(StateController.StateType.US).isEmpty()) {
                initializeStateController()
            } else {
                Handler(Looper.getMainLooper()).post {
                    initializationListener.onStateControllerInitialized()
                }
            }
        }.start()
    }

    internal fun initializeHighwayController() {
        Thread {
            highwayController = TMWebService.getHighwayController(
                FuelbookApp.instance, _type
            )
            // As with states, the check uses only US highways to decide whether to retry.
            if (highwayController!!.getHighways(HighwayController.HighwayType.US_HIGHWAYS)
                    .isEmpty()
            ) {
                initializeHighwayController()
            } else {
                Handler(Looper.getMainLooper()).post {
                    initializationListener.onHighwayControllerInitialized()
                }
            }
        }.start()
    }

    internal fun initializeServiceController() {
        Thread {
            // With isPFJWhiteLabel, no service controller is created and serviceController stays
            // null. The event is posted first, and TMAppConfiguration.getServices() is called
            // afterwards on this thread with its result unused.
            if (FuelbookApp.instance.isPFJWhiteLabel) {
                Handler(Looper.getMainLooper()).post {
                    initializationListener.onServiceControllerInitialized()
                }
                TMAppConfiguration.getServices()
            } else {
                serviceController = TMWebService.getServiceController(
                    FuelbookApp.instance, _type
                )
                // An empty service list starts the load again on a fresh thread.
                if (serviceController!!.allServices.isEmpty()) {
                    initializeServiceController()
                } else {
                    Handler(Looper.getMainLooper()).post {
                        initializationListener.onServiceControllerInitialized()
                    }
                }
            }
        }.start()
    }

    internal fun initializeChains() {
        Thread {
            allChains = TMWebService.getAllChains(
                FuelbookApp.instance, _type
            )
            // An empty chain list retries the fetch; until one call returns chains, queued
            // getChains listeners get no answer.
            if (allChains!!.isEmpty()) {
                initializeChains()
            } else {
                Handler(Looper.getMainLooper()).post {
                    initializationListener.onChainsControllerInitialized()
                }
            }
        }.start()
    }

    /**
     * All four loads start in parallel, each on its own thread, so their events can arrive in any
     * order.
     */
    init {
        initializeChains()
        initializeHighwayController()
        initializeServiceController()
        initializeStateController()
    }

    fun refreshCode() {
        _code = FuelbookApp.instance.discountFuelCode
    }

    /**
     * With isPFJWhiteLabel, services come from TMAppConfiguration. If that returns null, the
     * listener is never called. Otherwise the answer is immediate if the controller has loaded, or
     * deferred until its event arrives.
     */
    fun getServices(listener: GetObjectsListener<TMService>) {
        if (!FuelbookApp.instance.isPFJWhiteLabel) {
            if (serviceController != null) {
                val services = serviceController!!.allServices
                listener.onObjectsRetrieved(services)
            } else {
                // The listener only fires once the service event arrives; if no load ever
                // succeeds, it is never called.
                initializationListenerAdapters.add(object : InitializationListenerAdapter() {
                    override fun onServiceControllerInitialized() {
                        // The callback is posted once more, so the listener and the removal of
                        // this adapter run after the fan-out loop has finished.
                        Handler(Looper.getMainLooper()).post {
                            val services = serviceController!!.allServices
                            listener.onObjectsRetrieved(services)
                            initializationListenerAdapters.remove(this)
                        }
                    }
                })
            }
        } else {
            if (TMAppConfiguration.getServices() != null) {
                listener.onObjectsRetrieved(TMAppConfiguration.getServices())
            }
        }
    }

    /**
     * While nothing has been set, each read returns a new empty list, so adding items to that list
     * does not store them; assign the whole list instead.
     */
    var selectedServices: ArrayList<TMService>
        get() = _selectedServices ?: ArrayList()
        set(services) {
            _selectedServices = services
        }

    /**
     * The type is passed through unchanged, both when answering at once and when the answer is
     * deferred until the states have loaded.
     */
    fun getStates(type: StateController.StateType?, listener: GetObjectsListener<TMState>) {
        if (stateController != null) {
            val states = stateController!!.getStates(type)
            listener.onObjectsRetrieved(states)
        } else {
            initializationListenerAdapters.add(object : InitializationListenerAdapter() {
                override fun onStateControllerInitialized() {
                    Handler(Looper.getMainLooper()).post {
                        val states = stateController!!.getStates(type)
                        listener.onObjectsRetrieved(states)
                        initializationListenerAdapters.remove(this)
                    }
                }
            })
        }
    }

    var selectedStates: ArrayList<TMState>
        get() = _selectedStates ?: ArrayList()
        set(states) {
            _selectedStates = states
        }

    /**
     * Works like getStates, but the deferred answer waits for the highway event.
     */
    fun getHighways(
        type: HighwayController.HighwayType?,
        listener: GetObjectsListener<TMHighway>
    ) {
        if (highwayController != null) {
            val highways = highwayController!!.getHighways(type)
            listener.onObjectsRetrieved(highways)
        } else {
            initializationListenerAdapters.add(object : InitializationListenerAdapter() {
                override fun onHighwayControllerInitialized() {
                    Handler(Looper.getMainLooper()).post {
                        val highways = highwayController!!.getHighways(type)
                        listener.onObjectsRetrieved(highways)
                        initializationListenerAdapters.remove(this)
                    }
                }
            })
        }
    }

    var selectedHighways: ArrayList<TMHighway>
        get() = _selectedHighways ?: ArrayList()
        set(highways) {
            _selectedHighways = highways
        }

    /**
     * The list handed to the listener is the helper's own stored list, not a copy made here.
     */
    fun getChains(listener: GetObjectsListener<TMChain>) {
        if (allChains != null) {
            listener.onObjectsRetrieved(allChains!!)
        } else {
            initializationListenerAdapters.add(object : InitializationListenerAdapter() {
                override fun onChainsControllerInitialized() {
                    Handler(Looper.getMainLooper()).post {
                        listener.onObjectsRetrieved(allChains!!)
                        initializationListenerAdapters.remove(this)
                    }
                }
            })
        }
    }

    var selectedChains: ArrayList<TMChain>
        get() = _selectedChains ?: ArrayList()
        set(chains) {
            _selectedChains = chains
        }

    /**
     * True as soon as any one selection list has at least one item or a route is set. Empty lists
     * count the same as null lists.
     */
    fun hasFilters(): Boolean {
        return if (_selectedChains?.size ?: 0 > 0) {
            true
        } else if (_selectedHighways?.size ?: 0 > 0) {
            true
        } else if (_selectedStates?.size ?: 0 > 0) {
            true
        } else if (_selectedServices?.size ?: 0 > 0) {
            true
        } else selectedRoute != null
    }

    /**
     * Clears every filter; afterwards the selected getters return empty lists and hasFilters
     * returns false.
     */
    fun resetFilters() {
        _selectedChains = null
        _selectedHighways = null
        _selectedStates = null
        _selectedServices = null
        selectedRoute = null
    }

    /**
     * Starts all four loads again, just as the constructor does. The old lists stay readable until
     * each new result replaces them.
     */
    fun refreshControllersFromWebService() {
        initializeChains()
        initializeHighwayController()
        initializeServiceController()
        initializeStateController()
    }

    /**
     * Uses the discount code as it was last stored by refreshCode; it is null until refreshCode
     * has been called.
     */
    fun doQuickSearch(latitude: Double, longitude: Double, listener: GetObjectsListener<TMPrice>) {
        Thread {
            val allQuickPrices = fuelPriceSearchController.quickSearch(
                FuelbookApp.instance, _code, latitude, longitude, _type
            )
            Handler(Looper.getMainLooper()).post { listener.onObjectsRetrieved(allQuickPrices) }
        }.start()
    }

    /**
     * The filter fields are read on the worker thread when it runs, not when this method is
     * called, so a change made in between is included in the search.
     */
    fun doPowerSearch(latitude: Double?, longitude: Double?, listener: GetObjectsListener<TMPrice>) {
        Thread {
            val prices = fuelPriceSearchController.powerSearch(
                FuelbookApp.instance,
                latitude,
                longitude,
                _type,
                _code,
                _selectedChains,
                _selectedStates,
                _selectedHighways,
                _selectedServices,
                selectedRoute,
                FuelbookApp.instance.isPFJWhiteLabel
            )
            Handler(Looper.getMainLooper()).post { listener.onObjectsRetrieved(prices) }
        }.start()
    }

    /**
     * Same search as the other overload, but the given route replaces selectedRoute;
     * doRoutingSearch passes one batch of points here.
     */
    fun doPowerSearch(
        latitude: Double?,
        longitude: Double?,
        route: List<LatLng>,
        listener: GetObjectsListener<TMPrice>
    ) {
        Thread {
            val prices = fuelPriceSearchController.powerSearch(
                FuelbookApp.instance,
                latitude,
                longitude,
                _type,
                _code,
                _selectedChains,
                _selectedStates,
                _selectedHighways,
                _selectedServices,
                route,
                FuelbookApp.instance.isPFJWhiteLabel
            )
            Handler(Looper.getMainLooper()).post { listener.onObjectsRetrieved(prices) }
        }.start()
    }

    fun doRoutingSearch(
        latitude: Double?,
        longitude: Double?,
        listener: PowerSearchForRouteProgressCallback
    ) {
        // The route is densified and then thinned, so the searched points are spaced roughly 0.1
        // degrees apart. An unset route gives an empty path, zero rounds and no callback at all.
        val originalRoutePath = fillListGaps(selectedRoute ?: ArrayList())
        val routePath = filterList(originalRoutePath)
        val pointsInEveryRound = 8
        // This is a ceiling division: for example, 20 points give 20 / 8 = 2 full rounds, and the
        // remainder of 4 adds a third round of 4 points.
        var rounds = routePath.size / pointsInEveryRound
        if (routePath.size % pointsInEveryRound > 0) {
            rounds++
        }
        val roundsNeeded = rounds
        // collects the results of all rounds and reports them once every round has finished
        val counter = object : GetObjectsListener<TMPrice> {
            // Every round's result is posted to the main looper, so these updates happen one at a
            // time there, in whatever order the rounds finish.
            private var finishCount = 0
            private val results = ArrayList<TMPrice>()

            override fun onObjectsRetrieved(objects: ArrayList<TMPrice>) {
                listener.updateProgress(++finishCount, roundsNeeded)
                results.addAll(objects)
                // Rounds can finish in any order, so the merged list is sorted with the
                // controller's sortBy only once, after the last round. It is then stored in
                // routeSearchResults.
                if (finishCount >= roundsNeeded) {
                    results.sortWith(fuelPriceSearchController.sortBy)
                    routeSearchResults = results
                    listener.onObjectsRetrieved(results)
                }
            }
        }
        for (current in 0 until rounds) {
            val myPointsList = ArrayList<LatLng>()
            for (i in 0 until pointsInEveryRound) {
                // The last round takes only the points that remain, for example points 16 to 19 of
                // a 20-point path.
                if (current * pointsInEveryRound + i < routePath.size) {
                    myPointsList.add(routePath[current * pointsInEveryRound + i])
                } else {
                    break
                }
            }
            // Each round starts its own thread, so all rounds run at the same time and share the
            // counter.
            doPowerSearch(latitude, longitude, myPointsList, counter)
        }
    }

    //prolazim kroz cju listu i na razmacima 0.1 dodajem tacke u listu
    private fun fillListGaps(route: List<LatLng>): List<LatLng> {
        val returnList = ArrayList<LatLng>()
        if (route.isEmpty()) {
            return returnList
        }
        // The first point is always kept and becomes the reference that later gaps are measured
        // from.
        var lastAddedPoint = route[0]
        returnList.add(route[0])
        for (i in 1 until route.size) {
            //if point is within needed distance nothing should be done
            if (Math.abs(route[i].latitude - lastAddedPoint.latitude) < 0.1 && Math.abs(
                    route[i].longitude - lastAddedPoint.longitude
                ) < 0.1) {
                //unless that is last point and it's not in distance
                if (i + 1 >= route.size || !(Math.abs(route[i].latitude - route[i + 1].latitude) < 0.1
                            && Math.abs(route[i].longitude - route[i + 1].longitude) < 0.1)) {
                    // The reference point is not moved here, so a run of close points is measured
                    // against the last point that moved it.
                    returnList.add(route[i])
                }
            } else {
                // If a gap is exactly 0.1 on one axis and less on the other, no points are
                // inserted, but the point is still added and becomes the new reference.
                if (Math.abs(route[i].latitude - lastAddedPoint.latitude) > 0.1 || Math.abs(
                        route[i].longitude - lastAddedPoint.longitude
                    ) > 0.1) {
                    // Gives the number of segments for the gap. For example, going from (0, 0) to
                    // (0.25, 0.05), the larger gap is 0.25; 0.25 / 0.1 = 2.5, the floor is 2, and
                    // adding 1 gives 3. The loop then inserts about (0.083, 0.017) and (0.167,
                    // 0.033) before the point itself.
                    val distance = floor(
                        max(
                            abs(route[i].latitude - lastAddedPoint.latitude),
                            abs(route[i].longitude - lastAddedPoint.longitude)
                        ) / 0.1
                    ).toInt() + 1
                    // The loop runs j from 1 to distance - 1, so the two end points are never
                    // inserted twice; the reference is already in the list, and route[i] is added
                    // below.
                    for (j in 1 until distance) {
                        val latlngToAdd = LatLng(
                            lastAddedPoint.latitude + (route[i].latitude - lastAddedPoint.latitude) / distance * j,
                            lastAddedPoint.longitude + (route[i].longitude - lastAddedPoint.longitude) / distance * j
                        )
                        returnList.add(latlngToAdd)
                    }
                }
                lastAddedPoint = route[i]
                returnList.add(route[i])
            }
        }
        return returnList
    }

    //uzimam listu sa gap-ovima i filtriram je tako da uzmem samo one tacke koje su na 0.1 u distanci
    private fun filterList(route: List<LatLng>): List<LatLng> {
        // Uses the same rule as fillListGaps but inserts no points: any point at least 0.1 from
        // the last kept point, on either axis, is kept and becomes the new reference. Closer
        // points are kept only when they are the last point or their next neighbour is far from
        // them.
        val returnList = ArrayList<LatLng>()
        if (!route.isEmpty()) {
            var lastAddedPoint = route[0]
            returnList.add(route[0])
            for (i in 1 until route.size) {
                //if point is within needed distance nothing should be done
                if (Math.abs(route[i].latitude - lastAddedPoint.latitude) < 0.1 && Math.abs(
                        route[i].longitude - lastAddedPoint.longitude
                    ) < 0.1) {
                    //unless that is last point and it's not in distance
                    if (i + 1 >= route.size || !(Math.abs(route[i].latitude - route[i + 1].latitude) < 0.1
                                && Math.abs(route[i].longitude - route[i + 1].longitude) < 0.1)) {
                        returnList.add(route[i])
                    }
                } else {
                    // A point exactly 0.1 from the reference fails the closeness check, so it is
                    // kept here.
                    lastAddedPoint = route[i]
                    returnList.add(route[i])
                }
            }
        }
        return returnList
    }
}
