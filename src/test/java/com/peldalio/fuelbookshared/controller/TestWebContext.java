/*
 * Wraps the Robolectric application as a WebRequestableContext so the web controllers under test
 * read their settings from it. The fuel code and token are read from the fuelbook prefs on every
 * call. withCode writes the code there first, and baseURL defers to WebServiceSettings.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.ContextWrapper;

import com.formasytems.fuelbook.WebRequestableContext;
import com.formasytems.fuelbook.WebServiceSettings;

import org.robolectric.RuntimeEnvironment;

/** The application context as the app hands it to the web service: code and token from the "fuelbook" prefs. */
class TestWebContext extends ContextWrapper implements WebRequestableContext {
    TestWebContext() {
        super(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns this so the call can be chained straight into a web-service call. commit() makes the
     * code readable at once.
     */
    TestWebContext withCode(String code) {
        getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putString("DiscountProgram", code).commit();
        return this;
    }

    @Override public String apiKey() { return "test-api-key"; }
    @Override public String baseURL() { return WebServiceSettings.baseURL(this); }
    @Override public boolean isWhiteLabel() { return false; }
    @Override public String appAPIKey() { return null; }
    /**
     * Gives an empty string, not null, when no code is stored, while the token defaults to null.
     */
    @Override public String getDiscountFuelCode() { return getSharedPreferences("fuelbook", MODE_PRIVATE).getString("DiscountProgram", ""); }
    @Override public String getDiscountToken() { return getSharedPreferences("fuelbook", MODE_PRIVATE).getString("DiscountToken", null); }
}
