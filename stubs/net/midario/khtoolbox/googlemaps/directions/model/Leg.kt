// Stand-in for the maker's net.midario.khtoolbox.googlemaps.directions.model.Leg (not available):
// one leg of a directions route as Gson reads it; Route.duration sums the legs' durations.
package net.midario.khtoolbox.googlemaps.directions.model

class Leg {
    var duration: TextValuePair? = null
}
