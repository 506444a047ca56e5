package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMTrucker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trucker whose savings card details are stored on this device.
 */
public class TMTruckerController {
    /**
     * Preference (in the "fuelbook" file) holding the stored trucker's JSON.
     */
    public static final String STORED_TRUCKER = "StoredTrucker";

    public static boolean hasStoredTrucker(Context context) {
        return prefs(context).getString(STORED_TRUCKER, null) != null;
    }

    /**
     * Sets up savings for a card number (GET TMTrucker/savingsSetup) and stores the trucker it
     * answers with. Runs on the calling thread; null when the web service knows no such card.
     */
    public static TMTrucker setupTruckerWithCard(Context context, String cardNumber) {
        TMTrucker trucker = TMWebService.createTrucker(context, cardNumber);
        if (trucker == null || trucker.getId() <= 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject().put("id", trucker.getId()).put("handle", trucker.getHandle())
                    .put("firstName", trucker.getFirstName()).put("lastName", trucker.getLastName())
                    .put("token", trucker.getToken()).put("cardNumber", trucker.getCardNumber());
            prefs(context).edit().putString(STORED_TRUCKER, json.toString()).apply();
        } catch (JSONException e) {
            return null;
        }
        return trucker;
    }

    /** The stored trucker, or null when none is stored. */
    public static TMTrucker getStoredTrucker(Context context) {
        String stored = prefs(context).getString(STORED_TRUCKER, null);
        try {
            return stored == null ? null : new TMTrucker(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The stored trucker's current details and savings (GET TMTrucker/{id}), on the calling
     * thread; null when none is stored.
     */
    public static TMTrucker getStoredTruckerDetails(Context context) {
        TMTrucker stored = getStoredTrucker(context);
        return stored == null ? null : TMWebService.getTruckerById(context, stored.getId(), FuelbookApplicationType.NORMAL);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FuelPriceSearchController.FUELBOOK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
}
