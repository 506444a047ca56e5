package com.peldalio.fuelbook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Extends the FBBaseActivity to facilitate location services.
 */
public class LocationAwareActivity extends FBBaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Not read anywhere in this class.
     */
    private static final int TIME_DISMISS_PROGRESS_SECONDS = 10;

    /** Stores the GoogleApiClient for location services */
    private GoogleApiClient googleApiClient;

    /** Stores the last known location */
    protected Location lastLocation;

    FusedLocationProviderClient fusedLocationProviderClient;
    // The update requests still running; onStop removes them and onConnected starts them again.
    private final ArrayList<LocationCallback> locationCallbacks = new ArrayList<>();
    private Handler retryLocationRequestHandler;

    /**
     * Flagging variable that allows us to determine if we should
     * retrieve a cached location on connection to the play services
     * APIs
     */
    private boolean shouldRetrieveCachedLocationOnConnect = true;

    /**
     * The Handler is created here, so it binds to the looper of the thread that constructs the
     * activity.
     */
    public LocationAwareActivity() {
        super();
        retryLocationRequestHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the client only once per instance. Callbacks go to this activity, so onConnected
        // drives the first location check.
        if (googleApiClient == null)
            googleApiClient =
                    new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build();
        // Must be set before onStart connects, because onConnected calls
        // checkForCachedLocationOrUpdate, which uses this client.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /** Connects to location services */
    @Override
    public void onStart() {
        // Connection completes asynchronously. Permissions and the location check happen in
        // onConnected, not here.
        googleApiClient.connect();
        super.onStart();
    }

    /** Disconnects from location services */
    @Override
    public void onStop() {
        googleApiClient.disconnect();
        for (LocationCallback callback : locationCallbacks) {
            fusedLocationProviderClient.removeLocationUpdates(callback);
        }
        locationCallbacks.clear();
        // Cleared on every stop, so only the first connection after creation sees the flag set.
        shouldRetrieveCachedLocationOnConnect = false;
        super.onStop();
    }

    /**
     * Handles the result from a user being prompted for a runtime
     * permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only results for request code 42 are handled. Any other code is ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults array, for example from an interrupted request, counts as a
            // denial. Only the first entry is checked.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                checkForCachedLocationOrUpdate();

            } else { // User denied location permission request
                locationRequestDenied();
            }
        }
    }

    /**
     * Uses the cached fix if it is at most 120 s old. Otherwise it asks for the last known fix and
     * also starts three update requests (high accuracy, balanced, low power). Each fix, from the
     * cache, the last-known path or an update callback, goes to onLocationRetrieved.
     */
    protected void checkForCachedLocationOrUpdate() {
        Location cachedLocation = loadLocationFromCacheIfInWindow();
        if(cachedLocation!=null){
            lastLocation = cachedLocation;
            onLocationRetrieved();
        }else{
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation succeeds with null when no fix is known. In that case only
                    // the update requests can supply a location.
                    if(location!=null){
                        lastLocation = location;
                        onLocationRetrieved();
                        // saveLocation reads lastLocation, so it must run after the assignment
                        // above.
                        saveLocation();
                    }
                }
            });

            // Declared first and assigned from low power up. Each callback can then capture the
            // lower-priority callbacks it removes, since they are already definitely assigned.
            LocationCallback lowPowerCallback,balancedCallback,highAccuracyCallback;

            lowPowerCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Only the first location in a batch is used. Empty or null results leave
                    // every request running.
                    if(locationResult!=null && locationResult.getLocations().size()>0){
                        lastLocation = locationResult.getLocations().get(0);
                        fusedLocationProviderClient.removeLocationUpdates(this);
                        onLocationRetrieved();
                        saveLocation();
                    }
                }
            };
            balancedCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if(locationResult!=null && locationResult.getLocations().size()>0){
                        lastLocation = locationResult.getLocations().get(0);
                        fusedLocationProviderClient.removeLocationUpdates(lowPowerCallback);
                        fusedLocationProviderClient.removeLocationUpdates(this);
                        onLocationRetrieved();
                        saveLocation();
                    }
                }
            };
            highAccuracyCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // The high-accuracy result stops all three requests. The balanced one stops
                    // itself and the low-power one, which stops only itself.
                    if(locationResult!=null && locationResult.getLocations().size()>0){
                        lastLocation = locationResult.getLocations().get(0);
                        fusedLocationProviderClient.removeLocationUpdates(lowPowerCallback);
                        fusedLocationProviderClient.removeLocationUpdates(balancedCallback);
                        fusedLocationProviderClient.removeLocationUpdates(this);
                        onLocationRetrieved();
                        saveLocation();
                    }

                }
            };

            // Each request asks for updates every 10000 ms (10 s) and accepts them as often as
            // every 1000 ms (1 s).
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(1000);
            // All callbacks use the main looper, so lastLocation is only written on the UI thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest,highAccuracyCallback, Looper.getMainLooper());

            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(1000);
            fusedLocationProviderClient.requestLocationUpdates(locationRequest,balancedCallback, Looper.getMainLooper());

            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(1000);
            fusedLocationProviderClient.requestLocationUpdates(locationRequest,lowPowerCallback, Looper.getMainLooper());
            Collections.addAll(locationCallbacks, highAccuracyCallback, balancedCallback, lowPowerCallback);
        }
    }

    /**
     * Callback for when a location request has been denied by the user
     */
    protected void locationRequestDenied() {
        // A denial only consults the rationale check; its result is discarded.
        shouldShowLocationPermissionsRationale();
    }

    /** Checks for a location once connected, requesting permissions if needed */
    @Override
    public void onConnected(Bundle bundle) {
        // Without permission, this prompts the user. The answer arrives in
        // onRequestPermissionsResult.
        if (hasLocationPermissions()) {
            if (shouldRetrieveCachedLocationOnConnect) {
                checkForCachedLocationOrUpdate();
                shouldRetrieveCachedLocationOnConnect = false;
            } else {
                checkForCachedLocationOrUpdate();
            }
        } else {
            requestLocationPermissions();
        }
    }

    /**
     * Callback for when a location has been retrieved
     */
    public void onLocationRetrieved(){
        // Override by subclass
    }

    /**
     * Three separate async commits under one preferences file. Coordinates are narrowed to float,
     * and the timestamp is wall-clock milliseconds.
     */
    private void saveLocation(){
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putLong("last_cache",
                new Date().getTime()).apply();
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putFloat("latitude",
                (float) lastLocation.getLatitude()).apply();
        getSharedPreferences("location_cache", Context.MODE_PRIVATE).edit().putFloat("longitude",
                (float) lastLocation.getLongitude()).apply();
    }

    private Location loadLocationFromCacheIfInWindow(){
        // -1 is the sentinel for "nothing cached yet".
        long previousCacheTime = getSharedPreferences("location_cache", Context.MODE_PRIVATE).getLong("last_cache", -1);
        Location previousLocationCache = null;
        if(previousCacheTime == -1){
            return null;
        }
        // The cached location is only used for two minutes
        long secondsSinceCache = (new Date().getTime() - previousCacheTime)/1000;
        if(secondsSinceCache<=120){
            previousLocationCache = new Location("");
            // Only latitude and longitude are restored; accuracy, time and provider data are not.
            previousLocationCache.setLatitude(getSharedPreferences("location_cache", Context.MODE_PRIVATE).getFloat("latitude",0));
            previousLocationCache.setLongitude(getSharedPreferences("location_cache", Context.MODE_PRIVATE).getFloat("longitude",0));
        }

        return previousLocationCache;
    }

    /**
     * Stops retrieving the cached location on the next connection
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Prevents the first-connection flag from applying after a suspension.
        shouldRetrieveCachedLocationOnConnect = false;
    }

    /**
     * Stops retrieving the cached location on the next connection
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Prevents the first-connection flag from applying after a failed connection.
        shouldRetrieveCachedLocationOnConnect = false;
    }
}
