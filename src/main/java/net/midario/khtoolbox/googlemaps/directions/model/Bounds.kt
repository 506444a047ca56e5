/*
 * Route bounding box as northeast and southwest corners, filled in by Gson.
 */
package net.midario.khtoolbox.googlemaps.directions.model

class Bounds {
    var northeast: LatLong? = null

    class LatLong {
        var lat: Double = 0.0
        var lng: Double = 0.0
    }

    var southwest: LatLong? = null
}
