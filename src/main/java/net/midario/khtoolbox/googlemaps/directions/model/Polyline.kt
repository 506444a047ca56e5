/*
 * Holds the points string of a route's overview polyline.
 */
package net.midario.khtoolbox.googlemaps.directions.model

class Polyline
{
    var points: String? = null
}
