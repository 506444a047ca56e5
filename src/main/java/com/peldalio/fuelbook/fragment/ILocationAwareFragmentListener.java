package com.peldalio.fuelbook.fragment;

/**
 * Lets a fragment ask its activity for the device location; the answer comes back through
 * IFBBaseFragment.onLocationRetrieved or noLocationPermission.
 */
public interface ILocationAwareFragmentListener {
    void requestLocation();
}
