package com.peldalio.fuelbookshared.controller;

import android.content.Context;

/**
 * The trucker whose savings card details are stored on this device.
 */
public class TMTruckerController {
    /**
     * Preference (in the "fuelbook" file) holding the stored trucker's JSON.
     */
    public static final String STORED_TRUCKER = "StoredTrucker";

    public static boolean hasStoredTrucker(Context context) {
        return context.getSharedPreferences(FuelPriceSearchController.FUELBOOK_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString(STORED_TRUCKER, null) != null;
    }
}
