package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a market category of a coupon.
 */
public class TMMarketCategory extends KHRootObject {

    private static final String ID = "id";
    private static final String NAME = "name";

    public TMMarketCategory(JSONObject data) {
        super(data);
    }

    @Override
    public String getModelName() {
        return TMMarketCategory.class.getSimpleName();
    }

    public long getId() {
        return longValueForKey(ID);
    }

    public String getName() {
        return stringValueForKey(NAME);
    }

    /**
     * The id and name, as sent inside a coupon's JSON; null when they cannot be written.
     */
    public JSONObject getJson() {
        try {
            return new JSONObject().put(ID, getId()).put(NAME, getName());
        } catch (JSONException e) {
            return null;
        }
    }
}
