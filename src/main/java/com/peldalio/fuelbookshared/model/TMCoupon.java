package com.peldalio.fuelbookshared.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a coupon.
 */
public class TMCoupon extends KHRootObject {

    private enum Key {
        Id("id"),
        Type("type"),
        Details("details"),
        Disclaimer("disclaimer"),
        Name("name"),
        Terms("terms"),
        TimeExpires("timeExpires"),
        UrlForImage("urlForImage"),
        Apps("apps"),
        MarketCategories("marketCategories"),
        Location("location");

        private String _value;

        Key(String inVal){
            _value = inVal;
        }

        public String getKeyValue(){
            return _value;
        }
    }

    private static final String LOCATION_KEY = "location";
    /**
     * Hours added to the expiry in getTimeExpiresCalendar. For example, an expiry of 00:00 on the
     * 10th becomes 18:00 on the 9th.
     */
    private static final int HOUR_PADDING = -6;

    /**
     * Sorts coupons by ascending location distance. A NaN distance puts that coupon after one with
     * a real distance, and a null location after one with a location; two of a kind compare as
     * equal.
     */
    public static final Comparator<TMCoupon> DISTANCE_SORT = new Comparator<TMCoupon>() {
        public int compare(TMCoupon lhs, TMCoupon rhs) {

            TMLocation left = lhs.getLocation();
            TMLocation right = rhs.getLocation();

            if (left != null && right != null) {
                if (Double.isNaN(left.distanceAsDouble())) {
                    return Double.isNaN(right.distanceAsDouble()) ? 0 : 1;
                } else if (Double.isNaN(right.distanceAsDouble())) {
                    return -1;
                }

                if (left.distanceAsDouble() < right.distanceAsDouble()) {
                    return -1;
                } else if (left.distanceAsDouble() > right.distanceAsDouble()) {
                    return 1;
                } else {
                    return 0;
                }

            } else {
                return Boolean.compare(left == null, right == null);
            }
        }
    };

    /**
     * Both stay null unless they are passed to the constructor or set later.
     */
    private Double _latitude;
    private Double _longitude;

    /**
     * Constructor that appropriately passes off the given JSONObject to the super class.
     * @param data The JSONObject to wrap.
     */
    public TMCoupon(JSONObject data) {
        super(data);
        _latitude = null;
        _longitude = null;
    }

    public TMCoupon(JSONObject data, Double latitude, Double longitude) {
        super(data);
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public String getModelName() {
        return TMCoupon.class.getSimpleName();
    }

    /**
     * Returns the apps associated with this coupon.
     * @return A list of the apps associated with this coupon, empty if there are none.
     */
    public ArrayList<TMApp> getApps() {
        // Never returns null. Entries that are not JSON objects are dropped without notice.
        ArrayList<TMApp> outArray = new ArrayList<>();

        JSONArray jsonArray = jsonArrayForKey(Key.Apps.getKeyValue());
        if (jsonArray != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                try {
                    outArray.add(new TMApp(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    //This is a sanity check - it means somehow we don't have a JSONObject in the array.
                }
            }
        }
        return outArray;
    }

    /**
     * Returns the market categories associated with this coupon.
     * @return A list of the market categories associated with this coupon, empty if there are none.
     */
    public ArrayList<TMMarketCategory> getMarketCategories() {
        // Never returns null. Malformed entries are dropped in the same way as in getApps.
        ArrayList<TMMarketCategory> outArray = new ArrayList<>();

        JSONArray jsonArray = jsonArrayForKey(Key.MarketCategories.getKeyValue());
        if (jsonArray != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                try {
                    outArray.add(new TMMarketCategory(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    //This is a sanity check - it means somehow we don't have a JSONObject in the array.
                }
            }
        }
        return outArray;
    }

    /**
     * Returns the id of this coupon.
     * @return The id of this coupon.
     */
    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    /**
     * Returns the type of this coupon.
     * @return The type of this coupon.
     */
    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    /**
     * Returns the details string for this coupon.
     * @return The details string for this coupon.
     */
    public String getDetails() {
        return stringValueForKey(Key.Details.getKeyValue());
    }

    /**
     * Returns the disclaimer string for this coupon.
     * @return The disclaimer string for this coupon.
     */
    public String getDisclaimer() {
        return stringValueForKey(Key.Disclaimer.getKeyValue());
    }

    /**
     * Returns the name for this coupon.
     * @return The name for this coupon.
     */
    public String getName() {
        return stringValueForKey(Key.Name.getKeyValue());
    }

    /**
     * Returns the terms for this coupon.
     * @return The terms for this coupon.
     */
    public String getTerms() {
        return stringValueForKey(Key.Terms.getKeyValue());
    }

    /**
     * Returns the expiration date of this coupon as a string.
     * @return The expiration date of this coupon as a string.
     */
    public String getTimeExpires() {
        Calendar calendar = calendarForKey(Key.TimeExpires.getKeyValue());
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        // If the value cannot be read as a date, the raw string under the same key is returned
        // instead, and that may be null.
        if (calendar != null) {
            return formatter.format(calendar.getTime());
        }
        return stringValueForKey(Key.TimeExpires.getKeyValue());
    }

    /**
     * Returns the expiration date of this coupon.
     * @return The expiration date of this coupon.
     */
    public Calendar getTimeExpiresCalendar() {
        // The six-hour shift applies only here. getTimeExpires formats the unshifted value.
        Calendar cal = calendarForKey(Key.TimeExpires.getKeyValue());
        if (cal != null) {
            cal.add(Calendar.HOUR, HOUR_PADDING);
        }
        return cal;
    }

    /**
     * Returns the url for the image associated with this coupon.
     * @return The url for the image associated with this coupon
     */
    public String getUrlForImage() {
        return stringValueForKey(Key.UrlForImage.getKeyValue());
    }

    /**
     * Get the location of the coupon.
     * @return A TMLocation.
     */
    public TMLocation getLocation() {
        // Both coordinates must be set. If only one is set, the location is built without
        // coordinates.
        if (_latitude != null && _longitude != null) {
            return new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()), _latitude, _longitude);
        } else {
            return new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()));
        }
    }

    /**
     * Returns the json for creating a coupon. Empty or null values are left out.
     * @param location the location object
     * @param name the name
     * @param timeExpires the expiration time
     * @param details the details
     * @param urlForImage the image url
     * @param marketCategories the market categories
     * @param apps the apps
     * @return The JSONObject, or null if the location could not be set.
     */
    public JSONObject getCreateJson(JSONObject location, String name, String timeExpires, String details, String urlForImage, ArrayList<TMMarketCategory> marketCategories, ArrayList<TMApp> apps) {
        JSONObject object = new JSONObject();

        try {
            // The location object is stored under the location key. org.json drops the key when
            // that object is null.
            object.put(LOCATION_KEY, location);
        } catch (JSONException e) {
            object = null;
        }

        // Past this point the object is never null, so a later JSONException returns a partly
        // filled object.
        if (object == null) { return null; }

        try {
            // Only an exactly empty name is skipped. A whitespace-only name is kept, unlike the
            // trimmed checks below.
            if (name != null && !name.equals("")) {
                object.put(Key.Name.getKeyValue(), name);
            }

            if (timeExpires != null && !timeExpires.trim().equals("")) {
                object.put(Key.TimeExpires.getKeyValue(), timeExpires);
            }

            if (details != null && !details.trim().equals("")) {
                object.put(Key.Details.getKeyValue(), details);
            }

            if (urlForImage != null && !urlForImage.trim().equals("")) {
                object.put(Key.UrlForImage.getKeyValue(), urlForImage);
            }

            // Empty lists are left out, and categories or apps whose getJson is null are skipped.
            if (marketCategories != null && marketCategories.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (TMMarketCategory category : marketCategories) {
                    JSONObject json = category.getJson();
                    if (json != null) { jsonArray.put(json); }
                }
                object.put(Key.MarketCategories.getKeyValue(), jsonArray);
            }

            if (apps != null && apps.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (TMApp app : apps) {
                    JSONObject json = app.getJson();
                    if (json != null) { jsonArray.put(json); }
                }
                object.put(Key.Apps.getKeyValue(), jsonArray);
            }
        } catch (JSONException e) {
            //Ignore... the coupon has only been half-updated.
        }

        return object;
    }

    /**
     * Returns the json for updating a coupon. Empty or null values are left out.
     * @param name the name
     * @param timeExpires the expiration time
     * @param details the details
     * @param marketCategories the market categories
     * @param apps the apps
     * @return The JSONObject, or null if nothing was added.
     */
    public JSONObject getUpdateJson(String name, String timeExpires, String details, ArrayList<TMMarketCategory> marketCategories,
                                    ArrayList<TMApp> apps) {
        JSONObject object = new JSONObject();
        //Start at 0, every time we add a parameter successfully, we increment this value
        int numFieldsAdded = 0;
        try {

            if (name != null && !name.trim().equals("")) {
                object.put(Key.Name.getKeyValue(), name);
                ++numFieldsAdded;
            }

            if (timeExpires != null && !timeExpires.trim().equals("")) {
                object.put(Key.TimeExpires.getKeyValue(), timeExpires);
                ++numFieldsAdded;
            }

            if (details != null && !details.trim().equals("")) {
                object.put(Key.Details.getKeyValue(), details);
                ++numFieldsAdded;
            }

            // Unlike in getCreateJson, a non-null empty list is still sent as an empty array and
            // counts as an added field.
            if (marketCategories != null) {
                JSONArray jsonArray = new JSONArray();
                for (TMMarketCategory category : marketCategories) {
                    JSONObject json = category.getJson();
                    if (json != null) { jsonArray.put(json); }
                }
                object.put(Key.MarketCategories.getKeyValue(), jsonArray);
                ++numFieldsAdded;
            }

            if (apps != null) {
                JSONArray jsonArray = new JSONArray();
                for (TMApp app : apps) {
                    JSONObject json = app.getJson();
                    if (json != null) { jsonArray.put(json); }
                }
                object.put(Key.Apps.getKeyValue(), jsonArray);
                ++numFieldsAdded;
            }
        } catch (JSONException e) {
            //Ignore... the coupon has only been half-updated.
        }

        // Null means no field qualified. After a JSONException, the fields put before it stay in
        // the object and are counted.
        if (numFieldsAdded > 0) {
            return object;
        } else {
            return null;
        }
    }

    public void setLatitude(Double latitude) {
        _latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        _longitude = longitude;
    }

}
