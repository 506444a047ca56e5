package com.peldalio.fuelbookshared.controller;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.TMState;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The states and provinces the search can be filtered by, from TMLocation/stateProvinces.json:
 * { "US": {abbreviation: name, ...}, "CA": {...} }. Each list is sorted by name.
 */
public class StateController {

    public enum StateType {
        US("US", R.drawable.state_us),
        CANADA("Canada", R.drawable.state_canada);

        private final String _title;
        private final int _imageResource;

        StateType(String title, int imageResource) {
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
            for (StateType type : values()) {
                titles.add(type.getTitle());
            }
            return titles;
        }

        /**
         * Only "Canada" gives CANADA; every other title gives US.
         */
        public static StateType getStateType(String title) {
            return CANADA.getTitle().equals(title) ? CANADA : US;
        }
    }

    private final ArrayList<TMState> _usStates;
    private final ArrayList<TMState> _caProvinces;

    /**
     * A null object (the request failed) gives empty lists.
     */
    public StateController(JSONObject statesAndProvinces) {
        _usStates = parseStates(statesAndProvinces, "US", StateType.US);
        _caProvinces = parseStates(statesAndProvinces, "CA", StateType.CANADA);
    }

    /**
     * A new list each call; any type other than US gives the Canadian provinces.
     */
    public ArrayList<TMState> getStates(StateType type) {
        return new ArrayList<>(type == StateType.US ? _usStates : _caProvinces);
    }

    private static ArrayList<TMState> parseStates(JSONObject json, String key, StateType type) {
        ArrayList<TMState> states = new ArrayList<>();
        JSONObject country = json != null ? json.optJSONObject(key) : null;
        if (country != null) {
            Iterator<String> abbreviations = country.keys();
            while (abbreviations.hasNext()) {
                String abbreviation = abbreviations.next();
                states.add(new TMState(country.optString(abbreviation), abbreviation, type));
            }
            Collections.sort(states, new Comparator<TMState>() {
                @Override
                public int compare(TMState lhs, TMState rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        return states;
    }
}
