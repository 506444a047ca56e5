/*
 * Builds Google Maps Directions request URLs from a list of route points, sends them
 * asynchronously with OkHttp, and parses the JSON reply with Gson into a stored
 * DirectionsResponse. The first and last points become origin and destination, the middle ones
 * become waypoints, and any "Current Location" entry is replaced by the caller's coordinates. A
 * separate history of up to five recent addresses is loaded lazily from SharedPreferences by
 * addAddressToHistory or previousEntries and written back after each insertion.
 */
package net.midario.khtoolbox.googlemaps.directions

import android.content.Context
import android.content.SharedPreferences

import com.formasytems.fuelbook.WebServiceSettings
import com.peldalio.fuelbook.FuelbookApp
import net.midario.khtoolbox.googlemaps.directions.model.DirectionsResponse

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

/**
 * apiKey is appended to each request URL as the key parameter without URL encoding.
 */
open class DirectionsController(private var apiKey: String) // Your Google Maps API key
{
    /**
     * onDirectionsResponseReceived carries no data, so implementations read the parsed result from
     * directionsResponse.
     */
    interface DirectionsControllerDelegate {
        fun onDirectionsResponseReceived()
        fun onDirectionsResponseError(error: String?)
    }

    @JvmField protected var origin: String? = null
    @JvmField protected var destination: String? = null
    open fun setOrigin(origin: String?) { this.origin = origin }
    open fun setDestination(destination: String?) { this.destination = destination }
    fun getOrigin(): String? = origin
    fun getDestination(): String? = destination

    /**
     * requestDirections matches this ignoring case, but addAddressToHistory compares it exactly.
     */
    val CURRENT_LOCATION = "Current Location"
    /**
     * hasRouteInfo reads this; requestDirections takes its own routePoints parameter and never
     * assigns it.
     */
    var routePoints: List<String>? = null
    /**
     * Replaced by each successfully parsed response, on OkHttp's thread; left unchanged when a
     * request fails.
     */
    var directionsResponse: DirectionsResponse? = null
        private set
    private val PREFS_NAME: String = "RoutingController"
    private val PREVIOUS_ENTRIES: String = "previousEntries"
    /**
     * Null until first loaded; newest address first, and trimmed to five after each insertion.
     */
    private var entries: ArrayList<String>? = null
    /**
     * Created by the first requestDirections call and reused for every later request.
     */
    private var client: OkHttpClient? = null
    /**
     * Sent as "alternatives=true" or "alternatives=false".
     */
    @get:JvmName("shouldRetrieveAlternateRoutes")
    var shouldRetrieveAlternateRoutes = true
    @JvmField var gson: Gson = GsonBuilder().create()

    /**
     * Preferences are fetched again on every access, using the application context.
     */
    private val preferences: SharedPreferences
        get() {
            return FuelbookApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

    /**
     * The key is absent before the first save, giving an empty list; a malformed stored value
     * makes Gson throw out of this method.
     */
    private fun loadPreviousEntries() {
        val previousEntries = preferences.getString(PREVIOUS_ENTRIES, null)
        if (previousEntries != null) {
            entries = ArrayList()
            entries!!.addAll(
                listOf(
                    *gson.fromJson(
                        previousEntries,
                        Array<String>::class.java
                    )
                )
            )
        } else {
            entries = ArrayList()
        }
    }

    /**
     * Origin, destination and each waypoint are URL-encoded; waypoints are joined with "|", e.g.
     * ["X","Y"] gives "&waypoints=X|Y". If encoding throws, the empty strings are sent.
     */
    private fun makeDirectionsURL(
        origin: String,
        destination: String, waypoints: List<String>
    ): String {
        var encodedOrigin = ""
        var encodedDestination = ""
        try {
            encodedOrigin = URLEncoder.encode(origin, "utf-8")
            encodedDestination = URLEncoder.encode(destination, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        if (!waypoints.isEmpty()) {
            // For example, origin "A B", destination "C" and no waypoints give
            // "?origin=A+B&destination=C&key=…&alternatives=true", because URLEncoder turns spaces
            // into "+".
            return WebServiceSettings.directionsURL(FuelbookApp.instance) + "?origin=" + encodedOrigin +
                    "&destination=" + encodedDestination +
                    "&waypoints=" + waypoints.joinToString("|") { URLEncoder.encode(it, "utf-8") } +
                    "&key=" + apiKey + "&alternatives=" + shouldRetrieveAlternateRoutes
        }

        return WebServiceSettings.directionsURL(FuelbookApp.instance) + "?origin=" + encodedOrigin +
                "&destination=" + encodedDestination +
                "&key=" + apiKey + "&alternatives=" + shouldRetrieveAlternateRoutes
    }

    /**
     * The whole list is rewritten as one JSON array; apply() persists it asynchronously.
     */
    private fun savePreviousEntries() {
        if (entries != null) {
            preferences.edit()
                .putString(PREVIOUS_ENTRIES, gson.toJson(entries!!.toTypedArray()))
                .apply()
        }
    }

    /**
     * Example: with [a,b,c,d,e], adding "f" gives [f,a,b,c,d]; adding an existing "c" changes
     * nothing, so a repeated address does not move to the front.
     */
    open fun addAddressToHistory(address: String) {
        if (entries == null) {
            loadPreviousEntries()
        }
        if (entries != null && !entries!!.contains(address) && address != CURRENT_LOCATION) {
            entries!!.add(0, address)
            while (entries!!.size > 5) {
                entries!!.removeAt(entries!!.size - 1)
            }
            savePreviousEntries()
        }
    }

    /**
     * Returns the internal mutable list itself, so callers see later insertions.
     */
    open val previousEntries: List<String>?
        get() {
            if (entries == null) {
                loadPreviousEntries()
            }
            return entries
        }

    /**
     * An empty list counts as having route info, since no entry is blank.
     */
    open fun hasRouteInfo(): Boolean {
        return (routePoints != null
                && !routePoints!!.any { it.isBlank() })
    }

    /* Request directions from the Google Maps Directions API */
    fun requestDirections(
        currentLocation: LatLng? = null,
        routePoints: List<String>,
        onSuccess: (DirectionsResponse?) -> Unit,
        onFailure: (String?) -> Unit
    ) {
        if (client == null)
            client = OkHttpClient.Builder().build()

        // Stays empty when no location is given, so any "Current Location" entry is then sent as
        // an empty value.
        var locationText = ""
        if (currentLocation != null)
            // Locale.ENGLISH keeps a dot as decimal separator; %f gives six decimals, e.g.
            // "52.500000,13.400000".
            locationText =
                String.format(
                    Locale.ENGLISH,
                    "%f,%f",
                    currentLocation.latitude,
                    currentLocation.longitude
                )  // "latitude,longitude"

        // routePoints must not be empty; with a single entry, origin and destination are the same
        // point.
        var origin = routePoints[0]
        if (origin.equals(CURRENT_LOCATION, ignoreCase = true))
            origin = locationText

        var destination = routePoints[routePoints.size - 1]
        if (destination.equals(CURRENT_LOCATION, ignoreCase = true))
            destination = locationText

        // Points between origin and destination become waypoints; "Current Location" is replaced by the coordinates
        var waypointsArray = ArrayList<String>()
        // Example: [A, "Current Location", B] gives waypoints [locationText]; two or fewer points
        // give none.
        if (routePoints.size > 2) {
            for (i in 1..<routePoints.size - 1) {
                if (routePoints[i].equals(CURRENT_LOCATION, ignoreCase = true))
                    waypointsArray.add(locationText)
                else
                    waypointsArray.add(routePoints[i])
            }
        }

        val request = Request.Builder()
            .url(makeDirectionsURL(origin, destination, waypointsArray))
            .build()

        // enqueue returns at once; both callbacks run later on an OkHttp background thread.
        client!!.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx reply reports only the HTTP status message; its body is not parsed.
                if (!response.isSuccessful) {
                    onFailure(response.message())
                } else {
                    try {
                        // The JSON status field is not checked, so API-level errors still reach
                        // onSuccess.
                        directionsResponse = gson.fromJson(
                            response.body()!!.string(),
                            DirectionsResponse::class.java
                        )
                        onSuccess(directionsResponse)
                    } catch (ex: Exception) {
                        // Also catches exceptions thrown by onSuccess itself, which then reach
                        // onFailure as well.
                        onFailure(ex.message)
                    }
                }
                // Closed after either branch so the connection is released.
                response.close()
            }
        })
    }

    /** Directions from origin to destination; the delegate hears back on OkHttp's thread. */
    fun requestDirections(origin: String, destination: String, delegate: DirectionsControllerDelegate) {
        // No current location is passed, so a "Current Location" argument is sent as an empty
        // value.
        requestDirections(null, listOf(origin, destination), { delegate.onDirectionsResponseReceived() }, { delegate.onDirectionsResponseError(it) })
    }

    companion object {
        // URL template for requesting directions
        private const val DIRECTIONS_URL =
            "https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&key=%s"
    }

}
