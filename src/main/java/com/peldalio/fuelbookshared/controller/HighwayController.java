package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.TMHighway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The highways the search can be filtered by, from TMLocation/highways.json: an object with the
 * US lists under "US" and the Canadian ones under "CA", each list keyed by its JSON name.
 */
public class HighwayController {

    /**
     * The title is the filter name shown in the picker and is mapped back by getHighwayType. The
     * Canadian type, last, merges the four Canadian lists.
     */
    public enum HighwayType {
        US_INTERSTATES("US Interstates", R.drawable.highway_us_interstate),
        US_HIGHWAYS("US Highways", R.drawable.highway_us_highway),
        US_STATE_HIGHWAYS("US State Highways", R.drawable.highway_us_state_highway),
        CANADA("Canada", R.drawable.highway_canada);

        private final String _title;
        private final int _imageResource;

        HighwayType(String title, int imageResource) {
            _title = title;
            _imageResource = imageResource;
        }

        public String getTitle() {
            return _title;
        }

        public int getImageResource() {
            return _imageResource;
        }

        /**
         * A new list of the titles, in declaration order.
         */
        public static ArrayList<String> getFilterTypes() {
            ArrayList<String> titles = new ArrayList<>();
            for (HighwayType type : values()) {
                titles.add(type.getTitle());
            }
            return titles;
        }

        /**
         * Any title that matches no other type gives US_INTERSTATES.
         */
        public static HighwayType getHighwayType(String title) {
            for (HighwayType type : values()) {
                if (type.getTitle().equals(title)) {
                    return type;
                }
            }
            return US_INTERSTATES;
        }
    }

    private final JSONObject _unitedStates;
    private final JSONObject _canada;

    /**
     * A null object (the request failed) gives empty lists.
     */
    public HighwayController(JSONObject highways) {
        _unitedStates = highways != null ? highways.optJSONObject("US") : null;
        _canada = highways != null ? highways.optJSONObject("CA") : null;
    }

    /**
     * The highways of one type, in the server's order; a null type gives an empty list.
     */
    public ArrayList<TMHighway> getHighways(HighwayType type) {
        ArrayList<TMHighway> highways = new ArrayList<>();
        if (type == HighwayType.US_INTERSTATES) {
            addHighways(highways, _unitedStates, "US Interstates", type);
        } else if (type == HighwayType.US_HIGHWAYS) {
            addHighways(highways, _unitedStates, "US Highways", type);
        } else if (type == HighwayType.US_STATE_HIGHWAYS) {
            addHighways(highways, _unitedStates, "US State Highways", type);
        } else if (type == HighwayType.CANADA) {
            addHighways(highways, _canada, "CA Highways", type);
            addHighways(highways, _canada, "CA Routes", type);
            addHighways(highways, _canada, "CA Trans Canadian", type);
            addHighways(highways, _canada, "CA State Highways", type);
        }
        return highways;
    }

    private void addHighways(ArrayList<TMHighway> highways, JSONObject country, String key, HighwayType type) {
        JSONArray names = country != null ? country.optJSONArray(key) : null;
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i, null);
                if (name != null) {
                    highways.add(new TMHighway(name, type));
                }
            }
        }
    }
}
