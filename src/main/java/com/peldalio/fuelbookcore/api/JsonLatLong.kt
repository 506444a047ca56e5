/*
 * Holds a latitude and longitude pair, both defaulting to zero.
 */
package com.peldalio.fuelbookcore.api

class JsonLatLong
{
    var lat: Double = 0.0
    var lng: Double = 0.0
}
