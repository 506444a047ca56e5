/*
 * Connects a GoogleApiClient on start and disconnects it on stop; once connected, and with
 * location permission, it looks for a location. It tries the fused provider's last fix first, then
 * a fix cached in the "location_cache" shared preferences if it is no more than 300 seconds old,
 * and finally, when a new location is wanted, registers this activity for location updates. Each
 * fix found goes to onLocationRetrieved, which ends the update registration and writes the time,
 * latitude and longitude back to the cache. A cache hit therefore rewrites the timestamp too, so
 * the five-minute window starts again from that moment.
 */
package com.peldalio.fuelbook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

/**
 * Extends the ServiceActivity to facilitate location services.
 */
public class QFLocationAwareActivity extends ServiceActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    protected LocationState locationState = LocationState.INITIAL;

    protected enum LocationState {
        INITIAL,
        SECOND,
        LAST,
        UNKNOWN
    }

    private static final int TIME_DISMISS_PROGRESS_SECONDS = 10;

    /** Stores the GoogleApiClient for location services */
    private GoogleApiClient googleApiClient;

    /** Stores the last known location */
    protected Location lastLocation;

    /**
     * Passed unchanged to every requestLocationUpdates call; no priority or interval is set on it
     * here.
     */
    private LocationRequest locationRequest = new LocationRequest();

    protected Handler autoProgressHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoProgressHandler = new Handler();

        if (googleApiClient == null)
            googleApiClient =
                    new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build();
    }

    /** Connects to location services */
    @Override
    public void onStart() {
        googleApiClient.connect();
        super.onStart();
    }

    /** Disconnects from location services */
    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Handles the result from a user being prompted for a runtime
     * permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Any other request code is ignored. A denial, or an empty result array, leads to the
        // alert about leaving the activity instead of a location lookup.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                checkForCachedLocationOrUpdate();

            } else { // User denied location permission request
                alertLeavingActivityDueToNoPermissions();
            }
        }
    }

    /**
     * Looks for a location without ever registering for updates. It returns null when the provider
     * has no last fix and the cache is empty or older than 300 seconds.
     */
    @Nullable
    protected Location checkForCachedLocation() {
        checkForCachedLocationOrUpdate(false);
        return lastLocation;
    }

    /**
     * Overrides the inherited entry point so every existing caller, including onConnected and the
     * permission result, asks for a new location when nothing is on hand.
     */
    @Override
    protected void checkForCachedLocationOrUpdate() {
        checkForCachedLocationOrUpdate(true);
    }

    /**
     * wantsNewLocation decides only whether the last step, requesting updates, may run. The two
     * lookups before it are always tried.
     */
    private void checkForCachedLocationOrUpdate(boolean wantsNewLocation) {
        // The assignment happens inside the test, so a null last fix also clears any earlier
        // lastLocation before the cache is checked.
        if ((lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)) != null) {
            onLocationRetrieved();
        } else {
            Location cachedLocation = loadLocationFromCacheIfInWindow();
            if (cachedLocation != null) {
                lastLocation = cachedLocation;
                onLocationRetrieved();
            } else if (wantsNewLocation) {
                // Updates reach onLocationChanged because this class is the LocationListener, and
                // the first fix removes the registration again through onLocationRetrieved.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

    /** Checks for a location once connected, requesting permissions if needed */
    @Override
    public void onConnected(Bundle bundle) {
        if (hasLocationPermissions()) {
            checkForCachedLocationOrUpdate();
        } else {
            requestLocationPermissions();
        }
    }

    /**
     * Callback for when a location has been retrieved; stops updates
     * and caches the location
     */
    @Override
    public void onLocationRetrieved() {
        // Stops updates so that a single fix ends the request; any exception from the removal is
        // printed and the caching below still runs.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Three separate edits, each applied on its own. Coordinates are narrowed to float, so the
        // cached fix keeps fewer significant digits than the double values of lastLocation.
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putLong("last_cache",
                new Date().getTime()).apply();
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putFloat("latitude",
                (float) lastLocation.getLatitude()).apply();
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putFloat("longitude",
                (float) lastLocation.getLongitude()).apply();
    }

    private Location loadLocationFromCacheIfInWindow(){
        // -1 marks that no location has ever been cached.
        long previousCacheTime = getSharedPreferences("location_cache", Context.MODE_PRIVATE).getLong("last_cache", -1);
        Location previousLocationCache = null;
        if(previousCacheTime == -1){
            return null;
        }
        // The cached location is only used for five minutes
        long secondsSinceCache = (new Date().getTime() - previousCacheTime)/1000;
        // The millisecond gap is divided with integer truncation, so a gap of 300,999 ms counts as
        // 300 s and is still used, while 301,000 ms is not.
        if(secondsSinceCache<=300){
            // The rebuilt Location carries only latitude and longitude; if either key is missing,
            // 0 is read for it.
            previousLocationCache = new Location("");
            previousLocationCache.setLatitude(getSharedPreferences("location_cache", Context.MODE_PRIVATE).getFloat("latitude",0));
            previousLocationCache.setLongitude(getSharedPreferences("location_cache", Context.MODE_PRIVATE).getFloat("longitude",0));
        }

        return previousLocationCache;
    }

    /**
     * Does nothing
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Does nothing
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Receives each update registered in checkForCachedLocationOrUpdate and hands it to the shared
     * handling, which removes the registration and caches the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        onLocationRetrieved();
    }
}
