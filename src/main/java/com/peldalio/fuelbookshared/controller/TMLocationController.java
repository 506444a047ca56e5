package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;

/**
 * Fetches one location with its full details, relative to the user's position when it is known.
 */
public class TMLocationController {
    private final long _id;
    private final Double _latitude, _longitude;
    private final FuelbookApplicationType _appType;

    public TMLocationController(long id, double latitude, double longitude, FuelbookApplicationType appType) {
        _id = id;
        _latitude = latitude;
        _longitude = longitude;
        _appType = appType;
    }

    public TMLocationController(long id, FuelbookApplicationType appType) {
        _id = id;
        _latitude = null;
        _longitude = null;
        _appType = appType;
    }

    /**
     * Blocking; call it off the main thread.
     */
    public TMLocation getLocation(Context context) {
        return TMWebService.getLocationById(context, _id, _latitude, _longitude, _appType);
    }
}
