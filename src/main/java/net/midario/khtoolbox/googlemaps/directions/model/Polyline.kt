package com.peldalio.fuelbookcore.api

/**
 * points holds the encoded polyline string as received; nothing here decodes it.
 */
class Polyline
{
    var points: String? = null
}
