package com.peldalio.fuelbook.fragment;

import android.location.Location;

/**
 * What the hosting activity hands to the fragment it shows: the back press, and the answer to a
 * location request.
 */
public interface IFBBaseFragment {
    /** True lets the activity go on with its own back handling. */
    boolean activityBackPressed();

    void onLocationRetrieved(Location location);

    void noLocationPermission();
}
