// Stands in for the maker's net.midario.khtoolbox KHMath (not published): number formatting and
// great-circle distance. Only the members the app calls.
package net.midario.khtoolbox.foundation;

import java.util.Locale;

public final class KHMath {

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private KHMath() {
    }

    /** value with exactly decimals digits after a "." (e.g. 3.4999, 3 gives "3.500"). */
    public static String getStringFromDouble(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    public static String doubleToString(double value, int decimals) {
        return getStringFromDouble(value, decimals);
    }

    /** Haversine distance in miles between two latitude/longitude points in degrees. */
    public static double distanceBetweenPoints(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
