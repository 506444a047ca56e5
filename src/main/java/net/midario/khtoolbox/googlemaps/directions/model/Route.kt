/*
 * Gson model of one route, adding a total duration summed from its legs and a formatted travel
 * time.
 */
package net.midario.khtoolbox.googlemaps.directions.model

class Route {
    var  bounds: Bounds? = null
    var copyrights: String? = null
    var legs: Array<Leg>? = null
    var overview_polyline: Polyline? = null
    var summary: String? = null
    @Transient
    private var cachedDuration: Long = 0

    val duration: Long
        // Traveling duration of the route, summed over its legs and cached after the first computation
        get() {
            // Zero means "not computed", so a route whose legs sum to zero is summed again on
            // every access.
            if (cachedDuration == 0L) {
                if (legs != null) {
                    for (leg in legs!!) {
                        cachedDuration += leg.duration?.value ?: 0L
                    }
                }
            }

            return cachedDuration
        }

    val travelTime: String
        get() {
        // Example: 5430 seconds gives "1 hr 30 min"; leftover seconds are dropped.
        return String.format("%d hr %d min", (this.duration / 3600), (this.duration % 3600) / 60)
    }
}
