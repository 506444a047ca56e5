package net.midario.khtoolbox.googlemaps.directions.model

// Property names match the JSON keys so Gson can map them
class DirectionsResponse {

    /**
     * Names match the JSON keys; each field stays null when its key is absent.
     */
    var status: String? = null
    var geocoded_waypoints: Array<GeocodeWaypoint>? = null
    var routes: Array<Route>? = null

}
