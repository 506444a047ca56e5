/*
 * Wraps one JSON record that links a service to a location, exposing its id, type, optional
 * quantity and the nested service, each read through the KHRootObject key accessors.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

public class TMLocationService extends KHRootObject {
       public TMLocationService(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String getModelName() {
        return "TMLocationService";
    }

    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    /**
     * Uses -1 as the missing-value sentinel and turns it into null, so a stored quantity of -1
     * also reads as null.
     */
    public Integer getQuantity() {
        Integer val = intValueForKey(Key.Quantity.getKeyValue(), -1);
        return val == -1 ? null : val;
    }

    /**
     * Returns null when jsonObjectForKey gives null for "service"; otherwise builds a new
     * TMService on every call.
     */
    public TMService getService() {
        JSONObject serviceJSONObject = jsonObjectForKey(Key.Service.getKeyValue());
        return  serviceJSONObject != null ? new TMService(serviceJSONObject) : null;
    }

    private enum Key {
        Id("id"),
        Type("type"),
        Quantity("quantity"),
        Service("service");

        private String _value;

        Key(String value) {
            _value = value;
        }

        public String getKeyValue() {
            return _value;
        }
    }
}
