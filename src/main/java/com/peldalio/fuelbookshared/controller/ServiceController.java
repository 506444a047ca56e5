package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.model.TMService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The services the search can be filtered by, from TMLocation/serviceObjects.json, in TMService
 * order (category sort order, then sort order).
 */
public class ServiceController {
    private final ArrayList<TMService> _services = new ArrayList<>();

    /**
     * A null array (the request failed) gives an empty list; entries that are not objects are
     * skipped.
     */
    public ServiceController(JSONArray services) {
        if (services != null) {
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.optJSONObject(i);
                if (service != null) {
                    _services.add(new TMService(service));
                }
            }
            Collections.sort(_services);
        }
    }

    public ArrayList<TMService> getAllServices() {
        return _services;
    }
}
