package com.formasytems.fuelbook;

import android.content.Context;

import com.peldalio.fuelbookshared.R;

/**
 * Where the web service and the directions service are reached. A Java system property wins
 * (fuelbook.baseUrl, fuelbook.directionsUrl: tests and runs set them to the server they start);
 * otherwise the string resources base_url and directions_url.
 */
public final class WebServiceSettings {
    public static final String BASE_URL_PROPERTY = "fuelbook.baseUrl";
    public static final String DIRECTIONS_URL_PROPERTY = "fuelbook.directionsUrl";

    private WebServiceSettings() {
    }

    /**
     * The base URL for WebRequestableContext.baseURL(); ends with "/".
     */
    public static String baseURL(Context context) {
        return System.getProperty(BASE_URL_PROPERTY, context.getString(R.string.base_url));
    }

    /**
     * The directions endpoint (origin, destination, key and alternatives go in its query).
     */
    public static String directionsURL(Context context) {
        return System.getProperty(DIRECTIONS_URL_PROPERTY, context.getString(R.string.directions_url));
    }
}
