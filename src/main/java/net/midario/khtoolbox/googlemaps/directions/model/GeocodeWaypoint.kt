/*
 * Geocoding result for one request point: status, place id and types.
 */
package net.midario.khtoolbox.googlemaps.directions.model

class GeocodeWaypoint
{
    var geocoder_status: String? = null
    var place_id: String? = null
    var types: Array<String>? = null
}
