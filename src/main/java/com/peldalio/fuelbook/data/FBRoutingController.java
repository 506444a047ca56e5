/*
 * Adds to a directions controller a history of the five most recent origins and destinations,
 * saved as a JSON string array in private shared preferences. Setting an origin or destination
 * passes it to the parent, then records it in the history. requestDirections replaces the "Current
 * Location" placeholder with the device's coordinates before asking the parent for routes. The
 * constructor loads the saved history, so getPreviousEntries reflects earlier sessions.
 */
package com.peldalio.fuelbook.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.peldalio.fuelbook.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;

public class FBRoutingController extends DirectionsController {
    private static final String PREFS_NAME = "RoutingController";
    private static final String PREVIOUS_ENTRIES = "previousEntries";
    public static final String CURRENT_LOCATION = "Current Location";

    private ArrayList<String> previousEntries;

    private Context context;

    public FBRoutingController(Context context) {
        super(context.getString(R.string.google_directions_api_key));
        setShouldRetrieveAlternateRoutes(true);

        // context has to be stored before loadPreviousEntries runs, because getPreferences reads
        // it. In the other order the load would hit a null context.
        this.context = context;
        loadPreviousEntries();
    }

    public void addAddressToHistory(String location) {
        if (previousEntries == null) {
            previousEntries = new ArrayList<>();
        }

        // check if the location is already in the history
        if (!previousEntries.contains(location) && !location.equals(CURRENT_LOCATION)) {
            previousEntries.add(0, location);

            // trim the size of the previous locations to 5
            while(previousEntries.size() > 5) {
                previousEntries.remove(previousEntries.size() - 1);
            }
            // Preferences are written only when the list actually changed.
            savePreviousEntries();
        }
    }

    private void savePreviousEntries() {
        SharedPreferences prefs = getPreferences();
        // toArray turns the list into a JSON array of strings, which loadPreviousEntries reads
        // back as String[].
        prefs.edit().putString(PREVIOUS_ENTRIES, gson.toJson(previousEntries.toArray())).apply();
    }

    private void loadPreviousEntries() {
        SharedPreferences prefs = getPreferences();
        // With nothing saved, previousEntries stays null until addAddressToHistory or
        // getPreviousEntries creates an empty list.
        String json = prefs.getString(PREVIOUS_ENTRIES, null);
        if (json != null) {
            // convert the array to an ArrayList for easy manipulation

            previousEntries = new ArrayList<>();
            String[] jsonArray = gson.fromJson(json, String[].class);
            previousEntries.addAll(Arrays.asList(jsonArray));
        }
    }

    /**
     * Returns the live list itself, so a caller's changes alter the history, but they reach
     * preferences only at the next successful add.
     */
    public List<String> getPreviousEntries() {
        if (previousEntries == null) {
            previousEntries = new ArrayList<>();
        }
        return previousEntries;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setDestination(String destination) {
        super.setDestination(destination);

        addAddressToHistory(destination);
    }

    @Override
    public void setOrigin(String origin) {
        super.setOrigin(origin);

        addAddressToHistory(origin);
    }

    /**
     * Both origin and destination must be non-null and non-empty.
     */
    public boolean hasRouteInfo() {
        return origin != null && origin.length() > 0 && destination != null && destination.length() > 0;
    }

    /**
     * Sets the fields directly instead of using the overridden setters, so nothing is added to the
     * history.
     */
    public void resetRouteInfo() {
        origin = null;
        destination = null;
    }

    public void requestDirections(Location location, DirectionsControllerDelegate delegate) {
        String origin = this.origin;
        if (origin == null) {
            origin = "";
        }

        String destination = this.destination;
        if (destination == null) {
            destination = "";
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, giving
        // for example "40.712800,-74.006000". With no location the placeholder becomes "".
        String locationString = "";
        if (location != null) {
            locationString = String.format(Locale.ENGLISH, "%f,%f", location.getLatitude(), location.getLongitude());
        }
        // Only one side is replaced. When the origin is the placeholder, a destination equal to
        // "Current Location" is sent as plain text.
        if (origin.equalsIgnoreCase(CURRENT_LOCATION)) {
            origin = locationString;
        } else if (destination.equalsIgnoreCase(CURRENT_LOCATION)) {
            destination = locationString;
        }

        super.requestDirections(origin, destination, delegate);
    }

}
