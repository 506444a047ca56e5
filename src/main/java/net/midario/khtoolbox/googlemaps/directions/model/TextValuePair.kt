/*
 * Pairs display text with a numeric value; value defaults to zero when absent.
 */
package net.midario.khtoolbox.googlemaps.directions.model

class TextValuePair {
    var text: String? = null
    var value: Long = 0
}
