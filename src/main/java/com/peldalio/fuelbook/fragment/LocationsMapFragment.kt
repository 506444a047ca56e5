/*
 * Shows fuel prices as custom bitmap markers on a map, together with the selected route line, and
 * opens a slide-up info panel for a tapped marker. Results arrive either through setResults or
 * from the shared view model's results LiveData, and both paths end in addMarkersToMap. That
 * method waits until onMapReady has set mMap and mapHasLoaded, and uses addMarkersOnLoad to mark
 * results that came in first. A tab row switches between drawing only the first ten results and
 * drawing all of them. Marker positions in the markers list match positions in results, and clicks
 * and the info panel depend on that match.
 */
package com.peldalio.fuelbook.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.peldalio.fuelbook.FBBaseActivity
import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbook.data.FuelPriceSearchHelper
import com.peldalio.fuelbook.view.RoutePriceMarker
import com.peldalio.fuelbookshared.model.TMFuelFilterType
import com.peldalio.fuelbookshared.model.TMFuelPrice
import com.peldalio.fuelbookshared.model.TMPrice
import com.peldalio.fuelbookshared.model.TMSortType
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout

import timber.log.Timber

open class LocationsMapFragment : AdFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, RouteSearchInfoChildFragment.RouteSearchInfoChildFragmentListener {

    protected var mMap: GoogleMap? = null
    protected var cameraPosition: CameraPosition? = null
    private var viewModel: MapListSwitchableMasterFragmentViewModel? = null
    /**
     * Holds markers in the same order as the leading entries of results, so
     * markers.indexOf(marker) is the index into results that onMarkerClick uses.
     */
    private val markers = ArrayList<Marker>()
    var fuelFilterType: TMFuelFilterType? = null
    private var currentLocation: Location? = null
    /**
     * Set to true only at the end of onMapReady, after the click listeners are attached.
     */
    private var mapHasLoaded: Boolean = false
    /**
     * Set whenever results arrive before the map can draw them, so that onMapReady draws them.
     */
    private var addMarkersOnLoad: Boolean = false
    private var results: List<TMPrice>? = null
    private var isTopTen = true
    /**
     * Stays true until the camera has been fitted to the markers once. It is cleared up front when
     * the arguments supply a camera position, so that position is kept.
     */
    private var shouldAnimateToLatLng = true
    private var routeSearchInfoChildFragment: RouteSearchInfoChildFragment? = null
    /**
     * The price whose info panel is open, used to refresh or close that panel when results change.
     */
    private var selectedPrice: TMPrice? = null

    /**
     * pos is an index into results, as passed to the info panel in onMarkerClick; nothing opens
     * when there is no fragmentListener.
     */
    override fun onInfoWindowClicked(pos: Int) {
        val price = results!![pos]
        if (fragmentListener != null) {
            val fragment: Fragment = FuelbookLocationDetailsFragment.newInstance(price.fuelPriceLocation.id, price.hideFuelPrices(), viewModel!!.isIftaView(), currentLocation, price)

            fragmentListener!!.addFragment(fragment, false)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_route_results, container, false)
        val layout = rootView.findViewById<TabLayout>(R.id.tabs)
        layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab 0 is top-ten mode and any other tab shows every result; the markers are
                // redrawn from the current results.
                this@LocationsMapFragment.isTopTen = tab.position == 0
                addMarkersToMap(this@LocationsMapFragment.results)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        // Arguments are read only when no position is held, so a position saved in onPause wins
        // when the view is recreated on the same instance.
        if (this.cameraPosition == null) {
            cameraPosition = arguments!!.getParcelable(CAMERA_POSITION)

            if (cameraPosition == null) {
                // With no position in the arguments, the camera uses a fixed target at zoom 5 and
                // animation stays on, so the first markers frame the view.
                cameraPosition = CameraPosition.builder().target(LatLng(44.967222222222226, -103.77166666666666)).zoom(5f).build()
            } else {
                this.shouldAnimateToLatLng = false
            }
        }

        // Reuses a map fragment that the child fragment manager already holds; otherwise it
        // creates one that opens at cameraPosition.
        var mapFragment: SupportMapFragment? = childFragmentManager.findFragmentById(R.id.map_frag) as SupportMapFragment?
        if (mapFragment == null) {
            val options = GoogleMapOptions()
            options.useViewLifecycleInFragment(true)
            options.camera(cameraPosition)
            mapFragment = SupportMapFragment.newInstance(options)

            childFragmentManager.beginTransaction().replace(R.id.map_frag, mapFragment, "mapFrag").commit()
        }

        // onMapReady on this fragment is called back once the map is ready.
        mapFragment!!.getMapAsync(this)

        // hide the routing disclaimer for white label builds

        if ((activity as FBBaseActivity?)!!.isWhiteLabel) {
            val disclaimer = rootView.findViewById<View>(R.id.routing_disclaimer)
            disclaimer.visibility = View.GONE
        }

        // set up the appbar
        (activity as FBBaseActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as FBBaseActivity?)!!.supportActionBar!!.title = "Route"

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so other fragments of the same activity share this view model;
        // the observer follows the view lifecycle.
        viewModel = ViewModelProvider(activity!!).get(MapListSwitchableMasterFragmentViewModel::class.java)
        // Each new list redraws the markers, then refreshes or closes any open info panel to
        // match.
        viewModel!!.results.observe(viewLifecycleOwner, Observer { prices -> 
            addMarkersToMap(prices)
            updateInfoFragmentAfterMarkersChange(selectedPrice)
        })

        val sharedPreferences = activity?.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

        if (sharedPreferences != null) {
            // Both backgrounds turn black only when the key exists with a non-null string value.
            if (sharedPreferences.contains("ColorCodeHeader")) {
                if (sharedPreferences.getString("ColorCodeHeader", null) != null) {
                    //set the disclaimer and tab backgrounds when a header color code is stored

                    val disclaimer = view.findViewById<TextView>(R.id.routing_disclaimer)
                    disclaimer.setBackgroundColor(ContextCompat.getColor(context!!, R.color.black))

                    val tabs = view.findViewById<TabLayout>(R.id.tabs)
                    tabs.setBackgroundColor(ContextCompat.getColor(context!!, R.color.black))
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The my-location dot is shown only with fine location permission, while the built-in
        // my-location button is always hidden.
        val hasLocationPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        mMap!!.isMyLocationEnabled = hasLocationPermission

        val uiSettings = mMap!!.uiSettings
        uiSettings.isMyLocationButtonEnabled = false

        val searchHelper = FuelPriceSearchHelper.instance

        // Jumps to the held position without animation before any markers are drawn.
        if (cameraPosition != null) {
            mMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!))
        }

        // The route from the shared search helper is drawn as a polyline in the routing colour.
        if (searchHelper!!.selectedRoute != null) {
            val boundsBuilder = LatLngBounds.builder()
            val polylineOptions = PolylineOptions()
            polylineOptions.addAll(searchHelper.selectedRoute!!)
            polylineOptions.color(resources.getColor(R.color.routing_blue))

            val route = searchHelper.selectedRoute!!
            if (route.size > 0) {
                boundsBuilder.include(route[0])
                boundsBuilder.include(route[route.size - 1])
            }

            mMap!!.addPolyline(polylineOptions)
        }

        mMap!!.setOnMarkerClickListener(this)
        mMap!!.setOnMapClickListener(this)

        mapHasLoaded = true

        // Draws results that arrived before the map was ready.
        if (addMarkersOnLoad) {
            addMarkersToMap(results)
        }
    }

    /**
     * Only stores the list and marks it pending; nothing is drawn here, so markers appear on the
     * next onMapReady, tab change or view-model update.
     */
    fun setResults(results: List<TMPrice>?) {
        this.results = results
        addMarkersOnLoad = true
    }

    private fun addMarkersToMap(results: List<TMPrice>?) {
        // Stored before the early returns, so tab switches and marker clicks use the newest list
        // even when drawing is deferred.
        this.results = results

        if (!mapHasLoaded) {
            addMarkersOnLoad = true
            return
        }

        if (this.mMap == null) {
            addMarkersOnLoad = true
            return
        }

        val boundsBuilder = LatLngBounds.builder()
        var includedKeyPoint = false

        // remove existing markers
        for (marker in markers) {
            marker.remove()
        }

        markers.clear()

        // show at most ten results in top ten mode, nothing when there are no results
        val numResultsToShow = if (isTopTen) Math.min(10, results?.size ?: 0) else results?.size ?: 0

        for (i in 0 until numResultsToShow) {
            val pricePt = results!![i]

            val marker = RoutePriceMarker(context)

            if ((activity as FBBaseActivity?)?.isPFJWhiteLabel == true) {
                // determine if custom price marker is the best price among markers
                if (viewModel?.bestPrice == null) viewModel?.determineBestPrice()
                marker.setBestPrice(pricePt.id == viewModel?.bestPrice?.id)
                // show the ranking on the best price only when sorted by distance
                marker.setShowRankingOnBestPrice(viewModel!!.sortOrdinal.value == TMSortType.DISTANCE.ordinal)
            }

            val sharedPreferences = context?.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

            // pass boolean to determine if rankings should be shown
            marker.setShouldHideAllRankings(sharedPreferences?.getBoolean("hideRankings", false) == true)

            // The ranking is the zero-based position in results.
            marker.setRanking(i)

            if ((activity as FBBaseActivity?)!!.isWhiteLabel && fuelFilterType != null) {
                // -1.0 is passed to the marker whenever the location hides its prices.
                marker.setPrice(if (pricePt.hideFuelPrices()) -1.0 else pricePt.getFuelPriceAmountForFuelType(fuelFilterType!!))
            } else {
                // Shows the IFTA-reduced amount in IFTA view and the plain amount otherwise.
                marker.setPrice(if (pricePt.hideFuelPrices()) -1.0 else if (viewModel!!.isIftaView()) pricePt.fuelPriceAmountLessIFTA else pricePt.fuelPriceAmount)
                if (pricePt is TMFuelPrice) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    if (!pricePt.pathwayColorCodeForCells.isNullOrEmpty()) marker.setPathwayColor(Color.parseColor(pricePt.pathwayColorCodeForCells))
                }
            }

            marker.setLessIFTAVisibility(viewModel!!.isIftaView())
            marker.setSpecialsVisibility(pricePt.fuelPriceLocation.hasCoupons())

            val markerOptions = MarkerOptions()
            val position = LatLng(pricePt.fuelPriceLocation.latitude, pricePt.fuelPriceLocation.longitude)
            markerOptions.position(position)
            boundsBuilder.include(position)
            // The marker view is rendered to a bitmap, because map markers take an image rather
            // than a view.
            val bmpDescriptor = BitmapDescriptorFactory.fromBitmap(createBitmapFromView(marker))
            markerOptions.icon(bmpDescriptor)

            // Earlier results are drawn on top: i = 0 gets z 10 and i = 9 gets z 1, while later
            // markers keep the default z.
            if (i < 10) {
                markerOptions.zIndex((10 - i).toFloat())
            }

            markers.add(mMap!!.addMarker(markerOptions)!!)
            includedKeyPoint = true
        }

        // if no markers were added, don't attempt to update the camera
        if (!includedKeyPoint || !shouldAnimateToLatLng) {
            return
        }

        shouldAnimateToLatLng = false
        // The padding is 80 dp in pixels; for example, a density of 2.0 gives 160 px around the
        // bounds.
        mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (80 * resources.displayMetrics.density).toInt()))
    }

    override fun onPause() {
        if (mMap != null) {
            // Saves the camera so that a recreated view reopens where the user left the map.
            cameraPosition = mMap!!.cameraPosition
        }
        super.onPause()
    }

    /**
     * Closes any open panel, then opens a new one for the result behind the tapped marker, passing
     * its index.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (routeSearchInfoChildFragment != null) {
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).remove(routeSearchInfoChildFragment!!).commit()
            routeSearchInfoChildFragment = null
        }

        val location = results!![markers.indexOf(marker)]
        routeSearchInfoChildFragment = RouteSearchInfoChildFragment.newInstance(context, location, viewModel!!.isIftaView(), markers.indexOf(marker))
        routeSearchInfoChildFragment!!.setFuelFilterType(fuelFilterType)
        selectedPrice = location

        routeSearchInfoChildFragment!!.setListener(this)
        childFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).add(R.id.child_frag_holder, routeSearchInfoChildFragment!!).commit()

        // After 600 ms the panel is told to skip its animation; if the panel was closed in the
        // meantime, the !! throws and the exception is logged.
        Handler().postDelayed( {
            try {
                routeSearchInfoChildFragment!!.setNeedToAvoidAnimation(true)
            } catch (e: Exception){
                Timber.e(e)
            }
        }, 600)

        // Returning false lets the map also run its default marker-click handling.
        return false
    }

    override fun onMapClick(latLng: LatLng) {

        if (routeSearchInfoChildFragment != null) {
            routeSearchInfoChildFragment!!.setNeedToAvoidAnimation(false)
            // commitAllowingStateLoss lets this removal also run when the fragment state is
            // already saved, as it can when called from the results observer.
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).remove(routeSearchInfoChildFragment!!).commitAllowingStateLoss()
            routeSearchInfoChildFragment = null
        }
    }

    /**
     * Finds the selected price in the new results by equality. For example, in top-ten mode a
     * selection now at index 12 has no marker, so the panel is closed.
     */
    private fun updateInfoFragmentAfterMarkersChange(selected: TMPrice?) {
        if (routeSearchInfoChildFragment == null) return
        
        // find the selected item among the results
        val index = if (selected != null) results?.indexOf(selected) ?: -1 else -1.also { selectedPrice = null }

        // if the selected item was found among the results, and has a marker in top ten mode, update the info fragment views
        if (index != -1 && (!isTopTen || index < 10)) {
            routeSearchInfoChildFragment!!.updateViews(selected, index, viewModel!!.isIftaView())
        } else {
            // if the selected item is gone from the results or has no marker, hide the info fragment
            onMapClick(LatLng(.0, .0))
        }
    }

    companion object {
        private val CAMERA_POSITION = "cameraPosition"

        @JvmStatic
        fun newInstance(cameraPosition: CameraPosition?): LocationsMapFragment {
            val fragment = LocationsMapFragment()
            val args = Bundle()
            args.putParcelable(CAMERA_POSITION, cameraPosition)
            fragment.arguments = args

            return fragment
        }

        /**
         * Measures the view with no size limit, lays it out at its natural size and draws it into
         * an ARGB_8888 bitmap of that size.
         */
        fun createBitmapFromView(view: View): Bitmap {
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(unspecified, unspecified)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.buildDrawingCache()
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))

            return bitmap
        }
    }

}
