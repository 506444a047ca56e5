/*
 * Sends requests to a JSON web service and turns the responses into model objects, counters, a
 * trucker account, a coupon or analytics hits. Each public static method builds a fresh instance
 * from a Context that implements WebRequestableContext, which supplies the base URL, API keys, the
 * white-label flag and the stored discount code and token. getHeaderWithApiKey then builds a
 * header map whose key names start with the app_prefix string. The URL is built from the base URL,
 * a resource path and ".json", and KHHttpHandler sends it. Response strings are parsed with
 * org.json: a broken list element is logged and skipped, and a broken whole response gives an
 * empty list, null, or a model built from null, depending on the method. The announcement and
 * coupon hits run on a new thread and discard the reply; every other method returns only once
 * KHHttpHandler has handed back a response string.
 */
package com.peldalio.fuelbookshared.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.peldalio.fuelbookshared.R;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;
import com.peldalio.fuelbookshared.model.TMApp;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.peldalio.fuelbookshared.model.TMFuelCodeUserForm;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;
import com.peldalio.fuelbookshared.model.TMPartner;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMTrucker;
import com.formasytems.fuelbook.WebRequestableContext;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.midario.khtoolbox.webservices.KHHttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Instance fields are filled once, when the object is built, and nothing in this class changes
 * them afterwards, so an instance is a snapshot of the context's settings at that moment.
 */
public class TMWebService {
    /**
     * Kind of click reported with an announcement hit. performAnnouncementHitWithClickType sends
     * getWebName() as the value of the prefixed analyticsLabel header, so phone sends "phone".
     */
    public enum ClickType {
        url("url"),
        email("email"),
        phone("phone");


        private String webName;

        ClickType(String webName) {
            this.webName = webName;
        }

        public String getWebName() {
            return webName;
        }
    }

    /**
     * Suffixes of request header names. keyValue joins a caller-supplied prefix and the suffix
     * with no separator, so with a prefix of "p-" API gives "p-apikey". getHeaderWithApiKey fixes,
     * key by key, whether the prefix is the app_prefix string alone or that string followed by
     * "kha-". The filter helpers always use the plain prefix.
     */
    private enum HeaderKey {
        API("apikey"),
        CHAINS("chains"),
        STATES("states"),
        HIGHWAYS("highways"),
        SERVICES("services"),
        PFJSERVICES("tmservices"),
        LONGITUDE("lon"),
        LATITUDE("lat"),
        NEARBY("nearBy"),
        HANDLE("handle"),
        PASSWORD("password"),
        PLATFORM("platform"),
        OS_VERSION("osVersion"),
        APPLICATION_VERSION("tmVersion"),
        UDID("udid"),
        APPLICATION_TYPE("tmappid"),
        HEIGHT("height"),
        WIDTH("width"),
        DISCOUNT_CARD("cardNumber"),
        APP_API("app-apikey"),
        DISCOUNT_CODE("code"),
        DISCOUNT_TOKEN("token"),
        LANGUAGE("language"),
        DEVMODE("dev"),
        IGNORE_ANALYTICS("ignoreanalytics"),
        ROUTE("routeGeoLocations");

        private final String _key;

        HeaderKey(String key) {
            _key = key;
        }

        public String keyValue(String prefix) {
            return String.format("%s%s", prefix, _key);
        }
    }

    private static final String TAG = "TMWebService";

    /**
     * Preference key and preference file name for the per-install device identifier. DEFAULT_UUID
     * is sent when no Context is available to read or store one.
     */
    private static final String STORED_UUID =  "tmwebservice.uuid";
    private static final String DEFAULT_UUID =  "default uuid";

    private static final String TMCARD_FORM = "TMCardForm";

    /**
     * INDEX and JSON_OBJECT are appended to resource names when URLs are built. For example,
     * TMChain plus INDEX plus JSON_OBJECT gives the path TMChain/index.json after the base URL.
     */
    private static final String INDEX = "/index";

    private static final String JSON_OBJECT = ".json";

    private static final String UUID_PREFS = "com.peldalio.fuelbookshared.controller.tmwebservice.uuid";

    private static final String ANDROID = "android";
    /**
     * Path constants are joined to the base URL in two ways. Those passed through
     * getURLForResourceWithFormatAndIDAsRest get ".json" appended there. Those that already end in
     * .json are concatenated by hand after the class name, as TMTrucker plus LOGIN_TRUCKER gives
     * TMTrucker/login.json.
     */
    private static final String CREATE_TRUCKER = "/savingsSetup.json";
    private static final String LOGIN_TRUCKER = "/login.json";
    private static final String CREATE_COUPON = "/create.json";
    @Deprecated
    private static final String SERVICES_LIST = "/services.json";
    private static final String STATE_PROVINCE_LIST = "/stateProvinces";
    private static final String HIGHWAYS_LIST = "/highways";
    private static final String SERVICE_LIST_OBJECTS = "/serviceObjects";
    private static final String PARKING = "/parking";
    private static final String POWER_SEARCH = "/powerSearch";
    private static final String TMAPP_SHOW = "/TMApp/me";
    private static final String LOCATIONS_TO_MANAGE = "/locationsToManage.json";
    /**
     * performCheckinHit appends this directly to the base URL, with no leading slash and no .json
     * suffix added.
     */
    private static final String CHECK_IN = "TMTrucker/checkin2";
    /**
     * Passed as a whole resource to the URL builder, so the directory request goes to
     * TMDirectoryEntry.json with no /index segment.
     */
    private static final String TMDIRECTORY_ENTRY_INDEX = "TMDirectoryEntry";

    private static final String ROAD_SQUAD = "roadSquad";
    private static final String PASSWORD_RESET = "/passwordReset.json";
    /**
     * Copied from the WebRequestableContext when an instance is built. The app API key is sent
     * only when _isWhiteLabel is true. fuelCode becomes the discount-code header unless it is the
     * empty string, and discountToken becomes the token header when it is not null.
     */
    private String _appApiKey;
    private boolean _isWhiteLabel;
    private String fuelCode;
    private String discountToken;


    /**
     * _apiKey goes into the header of every request built here. _baseURL is the root that every
     * URL starts from, whether it is built by the URL builder or concatenated by hand.
     */
    private String _apiKey;
    private String _baseURL;

    private String waURL;

    public TMWebService(HashMap<String, String> parameters){
    }

    /**
     * Each public static method creates a new instance this way, so the context's values are read
     * again on every call and no state carries over between requests.
     */
    public TMWebService(Context context) {
        setPropertiesFromContext(context);
    }

    /**
     * The context must implement WebRequestableContext, otherwise the cast throws
     * ClassCastException. A null context passes the cast as null and leaves every field at its
     * default, null or false.
     */
    private void setPropertiesFromContext(Context context) {
        WebRequestableContext webContext = ((WebRequestableContext)context);
        if (webContext != null) {
            _apiKey = webContext.apiKey();
            _baseURL = webContext.baseURL();
            _isWhiteLabel = webContext.isWhiteLabel();
            _appApiKey = webContext.appAPIKey();
            fuelCode = webContext.getDiscountFuelCode();
            discountToken = webContext.getDiscountToken();
        }
    }

    //region Getters and Setters

    private String getApiKey() {
        return _apiKey;
    }

    private String getBaseURL() {
        return _baseURL;
    }

    private boolean isWhiteLabel() {
        return _isWhiteLabel;
    }

    private String getAppApiKey() {
        return _appApiKey;
    }

    private String getDiscountFuelCode() {
        return fuelCode;
    }

    //endregion

    //region URL Creator

    private String getURLForResourceWithFormatAndIDAsRest(String resource, String format, String objectID) {
        // Builds base + resource, then "/" + id when an ID is given, then the format. A slash goes
        // before the resource only when the base URL contains no slash at all; otherwise the
        // resource is appended as it is. Resources that need a separator therefore carry their own
        // leading slash, as TMAPP_SHOW does. Example: resource "TMDiscountProgram", ID "me" and
        // format ".json" give the base followed by TMDiscountProgram/me.json.
        String url;
        String baseURL = this.getBaseURL();

        if (baseURL.contains("/")) {
            url = baseURL + resource;
        } else {
            url = baseURL + "/" + resource;
        }

        if (objectID != null) {
            url += "/" + objectID;
        }

        // A null format falls back to .json. Every caller in this class passes JSON_OBJECT
        // explicitly.
        if (format == null) {
            format = JSON_OBJECT;
        }

        url += format;

        return url;
    }

    //endregion

    //region Fuel Price Methods

    /**
     * Downloads a list of TMFuelPrices based on the provided latitude and longitude
     *
     * @param context context
     * @param latitude The latitude to search around
     * @param longitude The longitude to search around
     * @return Returns list of prices
     */
    public static ArrayList<TMPrice> getFuelPrices(Context context, double latitude, double longitude, String region, FuelbookApplicationType appType) {

        // The explicit coordinates go into the lat/lon headers in place of the device's last known
        // location, and nearBy is set to "true". The request goes to TMFuelPrice/index.json, and
        // the same coordinates are handed to each parsed price as its origin. The region argument
        // is not used.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType, latitude, longitude);
        header.put(HeaderKey.NEARBY.keyValue(context.getString(R.string.app_prefix)), "true");

        return tmws.parseFuelPricesWithCoordinates(header, latitude, longitude, INDEX);
    }

    /**
     * Downloads a list of prices for find station searches
     * @param context .
     * @param chains chain filter
     * @param states state filter
     * @param highways highway filter
     * @param services service filter
     * @param route route filter
     * @param region unused
     * @param appType application type sent in the header
     * @return price result list
     */
    public static ArrayList<TMPrice> getFuelPrices(
            Context context,
            ArrayList<TMChain> chains,
            ArrayList<TMState> states,
            ArrayList<TMHighway> highways,
            ArrayList<TMService> services,
            List<LatLng> route,
            String region,
            FuelbookApplicationType appType,
            @SuppressWarnings("unused") boolean searchEntireAreaArg) {

        // With no coordinates, getHeaderWithApiKey fills lat/lon from the device's last known
        // location when one exists, and the results are parsed without an origin point. Each list
        // filter adds its header only when its list is non-null and non-empty. The route helper is
        // the exception and adds headers for any non-null list.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType);

        String prefix = context.getString(R.string.app_prefix);

        tmws.addChainsToHeader(prefix, chains, header);
        tmws.addStatesToHeader(prefix, states, header);
        tmws.addHighwaysToHeader(prefix, highways, header);
        tmws.addServicesToHeader(prefix, services, header, appType);
        tmws.addRouteToHeader(prefix, route, header);


        // Filtered searches go to TMFuelPrice/powerSearch.json.
        return tmws.parseFuelPrices(header, POWER_SEARCH);
    }

    /**
     * Downloads a list of prices for find station searches
     * @param context the application context
     * @param chains chain filter
     * @param states state filter
     * @param highways highway filter
     * @param services service filter
     * @param route route filter
     * @param region unused
     * @param appType application type sent in the header
     * @param searchEntireAreaArg unused
     * @return price result list
     */
    public static ArrayList<TMPrice> getFuelPrices(Context context, ArrayList<TMChain> chains,
                                                   ArrayList<TMState> states, ArrayList<TMHighway> highways,
                                                   ArrayList<TMService> services, List<LatLng> route, String region,
                                                   double latitude, double longitude, FuelbookApplicationType appType,
                                                   @SuppressWarnings("unused") boolean searchEntireAreaArg) {
        // Same filters as the overload above, but the given coordinates are sent as headers and
        // passed to every parsed result, so each price is built relative to that origin.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType, latitude,longitude);

        String prefix = context.getString(R.string.app_prefix);

        tmws.addChainsToHeader(prefix, chains, header);
        tmws.addStatesToHeader(prefix, states, header);
        tmws.addHighwaysToHeader(prefix, highways, header);
        tmws.addServicesToHeader(prefix, services, header, appType);
        tmws.addRouteToHeader(prefix, route, header);


        return tmws.parseFuelPricesWithCoordinates(header, latitude, longitude, POWER_SEARCH);
    }

    /**
     * Populates the list of TMPrices with the parsed JSON array.
     *
     * @param originLatitude The latitude of the searched origin
     * @param originLongitude The longitude of the searched origin
     */
    private ArrayList<TMPrice> parseFuelPricesWithCoordinates(HashMap<String, String> header, double originLatitude, double originLongitude, String extension) {
        // Sends a GET to TMFuelPrice plus the extension and expects a JSON array. A body that is
        // not an array is logged and returns the empty list. An element that fails to parse is
        // logged and skipped, so the result can be shorter than the array.
        ArrayList<TMPrice> fuelPrices = new ArrayList<>();

        String className = TMFuelPrice.class.getSimpleName();
        String jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(className + extension, JSON_OBJECT, null ), header);

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            int numberOfItems = jsonArray.length();

            if (numberOfItems > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // The type field of the first element alone chooses the class for every element.
                // "TMFuelPrice" in any letter case builds TMFuelPrice objects, and any other value
                // builds TMLocation objects; both are stored as TMPrice. A first element with no
                // type throws JSONException here, and the whole list comes back empty.
                String type = (String) jsonObject.get("type");
                for (int i = 0; i < numberOfItems; i++) {
                    try {
                        if (type.equalsIgnoreCase("TMFuelPrice")) {
                            fuelPrices.add(new TMFuelPrice(jsonArray.getJSONObject(i), originLatitude, originLongitude));
                        } else {
                            fuelPrices.add(new TMLocation(jsonArray.getJSONObject(i), originLatitude, originLongitude));
                        }

                    } catch (JSONException e) {
                        Log.e(TAG + ".getFuelPrices()", "Error parsing a specific TMFuelPrice.");
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG + ".getFuelPrices()", "Error parsing json array for TMFuelPrice.");
            e.printStackTrace();
        }

        return fuelPrices;
    }

    /**
     * Same flow as parseFuelPricesWithCoordinates, with the same first-element type switch, but
     * each object is built without an origin point.
     */
    private ArrayList<TMPrice> parseFuelPrices(HashMap<String, String> header, String extension) {

        ArrayList<TMPrice> fuelPrices = new ArrayList<> ();

        String className = TMFuelPrice.class.getSimpleName();

        String jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(className + extension, JSON_OBJECT, null), header);

        try {
            JSONArray jsonArray = new JSONArray( jsonString );

            int numberOfItems = jsonArray.length();

            if (numberOfItems > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String type = jsonObject.getString("type");

                for (int i = 0; i < numberOfItems; i++) {

                    try {
                        if (type.equalsIgnoreCase("TMFuelPrice")) {
                            fuelPrices.add(new TMFuelPrice(jsonArray.getJSONObject(i)));
                        } else {
                            fuelPrices.add(new TMLocation(jsonArray.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG + ".getFuelPrices()", "Error parsing a specific TMFuelPrice.");
                    }
                }

            }

        } catch (JSONException e) {
            Log.e(TAG + ".getFuelPrices()", "Error parsing json array for TMFuelPrice.");
            e.printStackTrace();
        }

        return fuelPrices;

    }

    //endregion

    //region Location methods

    public static ArrayList<TMLocation> getLocations(Context context, double latitude, double longitude, boolean nearby, FuelbookApplicationType appType) {
        // With nearby true, the request goes to TMLocation/index.json with nearBy set to "true".
        // With nearby false, it goes to TMLocation/parking.json without that header. In both cases
        // the given coordinates are sent and used as the origin for each parsed location.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType, latitude,longitude);

        if (nearby) {
            header.put(HeaderKey.NEARBY.keyValue(context.getString(R.string.app_prefix)), "true");
        }

        return tmws.parseLocationsWithCoordinates(header, latitude, longitude, nearby?INDEX:PARKING);
    }

    public static ArrayList<TMLocation> getLocations(Context context,
                                                     ArrayList<TMChain> chains,
                                                     ArrayList<TMState> states,
                                                     ArrayList<TMHighway> highways,
                                                     ArrayList<TMService> services,
                                                     List<LatLng> route,
                                                     FuelbookApplicationType appType,
                                                     @SuppressWarnings("unused") boolean doSearchAll) {

        // Filtered location search to TMLocation/powerSearch.json. No coordinates are passed, so
        // the lat/lon headers come from the last known device location when one exists, and the
        // locations are parsed without an origin.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);

        String prefix = context.getString(R.string.app_prefix);

        tmws.addChainsToHeader(prefix, chains, header);
        tmws.addStatesToHeader(prefix, states, header);
        tmws.addHighwaysToHeader(prefix, highways, header);
        tmws.addServicesToHeader(prefix, services, header, appType);
        tmws.addRouteToHeader(prefix, route, header);

        return tmws.parseLocations(header, POWER_SEARCH);
    }

    public static ArrayList<TMLocation> getLocations(Context context,
                                                     ArrayList<TMChain> chains,
                                                     ArrayList<TMState> states,
                                                     ArrayList<TMHighway> highways,
                                                     ArrayList<TMService> services,
                                                     List<LatLng> route,
                                                     double latitude,
                                                     double longitude,
                                                     FuelbookApplicationType appType,
                                                     @SuppressWarnings("unused") boolean doSearchAll) {

        // Coordinate variant of the filtered search. The coordinates replace the device location
        // in the headers and become the origin for each parsed TMLocation.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType, latitude,longitude);

        String prefix = context.getString(R.string.app_prefix);

        tmws.addChainsToHeader(prefix, chains, header);
        tmws.addStatesToHeader(prefix, states, header);
        tmws.addHighwaysToHeader(prefix, highways, header);
        tmws.addServicesToHeader(prefix, services, header, appType);
        tmws.addRouteToHeader(prefix, route, header);


        return tmws.parseLocationsWithCoordinates(header, latitude, longitude, POWER_SEARCH);
    }

    /**
     * Unlike the price parsers, this builds every element as a TMLocation with no type check.
     * Per-element parse errors are logged and skipped, and a body that is not a JSON array gives
     * an empty list.
     */
    private ArrayList<TMLocation> parseLocationsWithCoordinates(HashMap<String, String> header, double latitude, double longitude, String extension){

        ArrayList<TMLocation> locations = new ArrayList<> ();
        String jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(TMLocation.class.getSimpleName() + extension, JSON_OBJECT, null ), header);

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            int numberOfItems = jsonArray.length();

            for(int i = 0; i < numberOfItems; i ++){
                try{
                    locations.add(new TMLocation(jsonArray.getJSONObject(i), latitude, longitude));
                } catch (JSONException e) {
                    Log.e(TAG + ".parseLocation()", "Error parsing specific TMLocation object.");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".parseLocation()", "Error parsing JSONArray for TMLocations.");
            e.printStackTrace();
        }

        return locations;
    }


    /**
     * Same as parseLocationsWithCoordinates without an origin point. The filtered getLocations
     * overload without coordinates is its only caller.
     */
    private ArrayList<TMLocation> parseLocations(HashMap<String, String> header, String extension){

        ArrayList<TMLocation> locations = new ArrayList<> ();
        String jsonString = KHHttpHandler.getJson(getURLForResourceWithFormatAndIDAsRest(TMLocation.class.getSimpleName() + extension, JSON_OBJECT, null ), header);

        try {
            JSONArray jsonArray = new JSONArray( jsonString );

            int numberOfItems = jsonArray.length();

            for(int i = 0; i < numberOfItems; i ++){
                try{
                    locations.add(new TMLocation(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".parseLocation()", "Error parsing specific TMLocation object.");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".parseLocation()", "Error parsing JSONArray for TMLocations.");
            e.printStackTrace();
        }

        return locations;
    }

    //endregion

    //region Adds to Header

    private void addDiscountCodeToHeader(String prefix, String discountCode, HashMap<String, String> header) {
        // Adds the code under the prefixed "code" key unless it is the empty string.
        // getHeaderWithApiKey calls this with the stored fuel code on every request.
        if (!"".equalsIgnoreCase(discountCode)) {
            header.put(HeaderKey.DISCOUNT_CODE.keyValue(prefix), discountCode);
        }
    }

    private void addChainsToHeader(String prefix, ArrayList<TMChain> chains, HashMap<String, String> header){
        // Joins chain IDs with single spaces and no trailing space, so chains with IDs 3 and 7
        // give "3 7". A null or empty list adds no chains header.
        if(chains != null && chains.size() > 0) {
            int numberOfChains = chains.size();
            String chainIDs = "";
            for(int i = 0; i < numberOfChains; i++) {
                chainIDs += chains.get(i).getId();
                if (i != (numberOfChains - 1)) {
                    chainIDs += " ";
                }
            }
            header.put(HeaderKey.CHAINS.keyValue(prefix), chainIDs);
        }
    }

    private void addRouteToHeader(String prefix, List<LatLng> route, HashMap<String, String> header) {
        // Each point is formatted with six decimals and Locale.ENGLISH, so the decimal mark is
        // always a period whatever the device locale. Points are comma-joined pairs separated by
        // spaces: (40.5, -74.25) then (41, -75) give "40.500000,-74.250000 41.000000,-75.000000".
        String latLonList = "";
        if (route != null) {
            for (LatLng ll : route) {
                if (latLonList.equals("")) {
                    latLonList += (String.format(Locale.ENGLISH, "%f,%f", ll.latitude, ll.longitude));
                } else {
                    latLonList += (String.format(Locale.ENGLISH, " %f,%f", ll.latitude, ll.longitude));
                }
            }

            // Unlike the other filters, a non-null but empty route still adds the route header
            // with an empty value. routeIncrement goes with it and is always the string "0.2".
            header.put(HeaderKey.ROUTE.keyValue(prefix), latLonList);
            header.put(String.format("%s%s", prefix, "routeIncrement"), Double.toString(.2));
         }
    }


    private void addStatesToHeader(String prefix, ArrayList<TMState> states, HashMap<String, String> header){
        // Joins state abbreviations with spaces, so two states abbreviated "OH" and "PA" give "OH
        // PA". A null or empty list adds nothing.
        if(states != null && states.size() > 0) {
            int numberOfStates = states.size();
            String stateIDs = "";
            for(int i = 0; i < numberOfStates; i++){
                stateIDs += states.get(i).getAbbrevitation();
                if(i != (numberOfStates - 1)){
                    stateIDs += " ";
                }
            }
            header.put(HeaderKey.STATES.keyValue(prefix), stateIDs);
        }
    }

    private void addHighwaysToHeader(String prefix, ArrayList<TMHighway> highways, HashMap<String, String> header){
        // Highway names are joined with "+" rather than spaces, so "I-80" and "I-95" give
        // "I-80+I-95". A null or empty list adds nothing.
        if(highways != null && highways.size() > 0) {
            int numberOfHighways = highways.size();
            String highwayIDs = "";
            for(int i = 0; i < numberOfHighways; i++){
                highwayIDs += highways.get(i).getName();
                if(i != (numberOfHighways - 1)){
                    highwayIDs += "+";
                }
            }
            header.put(HeaderKey.HIGHWAYS.keyValue(prefix), highwayIDs);
        }
    }
    private void addServicesToHeader(String prefix, ArrayList<TMService> services, HashMap<String, String> header, FuelbookApplicationType appType){

        // The header depends on the app type. QUICK sends service keys joined by spaces under
        // "services". Every other type, null included, sends service IDs joined by commas under
        // "tmservices". Only one of the two keys is set for a request.
        if(services != null && services.size() > 0) {
            int numberOfServices = services.size();
            final StringBuilder serviceIDs = new StringBuilder();

            //One for Quick, one for other apps
            if ( appType == FuelbookApplicationType.QUICK) {
                for (int i = 0; i < numberOfServices; i++) {
                    serviceIDs.append(services.get(i).getKey());

                    if (i != (numberOfServices - 1)) {
                        serviceIDs.append(" ");
                    }
                }
                header.put(HeaderKey.SERVICES.keyValue(prefix), serviceIDs.toString());
            } else {
                for (int i = 0; i < numberOfServices; i++) {
                    serviceIDs.append(services.get(i).getId());

                    if (i != (numberOfServices - 1)) {
                        serviceIDs.append(",");
                    }
                }
                header.put(HeaderKey.PFJSERVICES.keyValue(prefix), serviceIDs.toString());
            }
        }
    }

    //endregion

    //region Parse Methods

    /**
     * Downloads a list of TMApps
     *
     * @param context Application context
     * @return Returns list of TMApps
     */
    public static ArrayList<TMApp> getAllApps(Context context, FuelbookApplicationType appType){

        // GET TMApp/index.json. Parse failures follow the rules of the other list loaders: a
        // broken element is skipped, and a broken body gives an empty list.
        TMWebService tmws = new TMWebService(context);

        ArrayList<TMApp> apps = new ArrayList<> ();

        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMApp.class.getSimpleName() + INDEX, JSON_OBJECT, null), tmws.getHeaderWithApiKey(context,appType));

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            int numberOfItems = jsonArray.length();

            for (int i = 0; i < numberOfItems; i ++) {
                try {
                    apps.add(new TMApp(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".getAllApp()", "Error parsing specific TMApp");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".getAllApps()", "Error parsing json array for TMApps");
            e.printStackTrace();
        }

        return apps;

    }

    public static TMApp getShowTMAppRequest(Context context, FuelbookApplicationType appType) {
        // Requests TMApp/me.json, relying on TMAPP_SHOW's own leading slash. Returns null when the
        // body is not a JSON object.
        TMApp app = null;
        TMWebService tmws = new TMWebService(context);

        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMAPP_SHOW, JSON_OBJECT, null), tmws.getHeaderWithApiKey(context, appType));
        try {
            JSONObject jsonObject = new JSONObject( jsonString );

            app = new TMApp(jsonObject);

        } catch (JSONException e) {
            Log.d("TMWS", "Exception getting TMApp show" + e.getLocalizedMessage());
        }

        return app;
    }

    //endregion

    public static ArrayList<TMDirectoryEntry> getDirectoryEntries(Context context, FuelbookApplicationType appType){

        // A null body is checked for here and gives an empty list without any attempt to parse. A
        // body that is not an array also gives an empty list.
        TMWebService tmws = new TMWebService(context);
        ArrayList<TMDirectoryEntry> directoryEntries = new ArrayList<>();

        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMDIRECTORY_ENTRY_INDEX, JSON_OBJECT, null ), tmws.getHeaderWithApiKey(context, appType));

        if (jsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray( jsonString );
                int numberOfItems = jsonArray.length();

                for (int i = 0; i < numberOfItems; i++) {
                    try {
                        directoryEntries.add(new TMDirectoryEntry(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.e("TMWS", "Error parsing specific TMDirectoryEntry: " + e.getLocalizedMessage());
                    }
                }
            } catch (JSONException e) {
                Log.e("TMWS", "Error parsing json array for TMDirectoryEntries: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return directoryEntries;
    }

    /**
     * Downloads a list of all the marketCategories
     *
     * @param context The application context
     * @return Returns list of TMMarketCategories
     */
    public static ArrayList<TMMarketCategory> getAllMarketCategories(Context context, FuelbookApplicationType appType){
        // GET TMMarketCategory/index.json, with the same skip-and-log handling as getAllApps.
        TMWebService tmws = new TMWebService(context);

        ArrayList<TMMarketCategory> marketCategories = new ArrayList<> ();

        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMMarketCategory.class.getSimpleName() + INDEX, JSON_OBJECT, null ), tmws.getHeaderWithApiKey(context, appType));

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            int numberOfItems = jsonArray.length();
            for (int i = 0; i < numberOfItems; i ++) {
                try {

                    marketCategories.add(new TMMarketCategory(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".getAllMarketCategories()", "Error parsing specific TMMarketCategory");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".getAllMarketCategories()", "Error parsing json array for TMMarketCategories");
            e.printStackTrace();
        }
        return marketCategories;
    }

    /**
     * Downloads a list of all the chains
     *
     * @param context The application context
     * @return Returns list of TMChains
     */
    public static ArrayList<TMChain> getAllChains(Context context, FuelbookApplicationType appType) {

        // GET TMChain/index.json. When the body is not a JSON array, the raw body and the
        // exception are logged through Timber and an empty list is returned.
        TMWebService tmws = new TMWebService(context);
        ArrayList<TMChain> chains = new ArrayList<> ();

        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMChain.class.getSimpleName() + INDEX, JSON_OBJECT, null ), tmws.getHeaderWithApiKey(context,appType));

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            int numberOfItems = jsonArray.length();

            for (int i = 0; i < numberOfItems; i ++){
                try{
                    chains.add(new TMChain(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".getAllChains()", "Error parsing a specific TMChain.");
                }
            }
        } catch (JSONException e) {
            Timber.e(jsonString);
            Timber.e(e);
        }
        return chains;
    }

    public static void sendGoodyearAnalytics(Context context, String phoneNumber, FuelbookApplicationType appType) {
        // The phone number is placed in the path, giving TMGoodyearServiceRequest/<phone>.json.
        // The response is discarded, and the request runs on the calling thread, unlike the
        // announcement hits further down.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);
        KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest("TMGoodyearServiceRequest/" + phoneNumber, JSON_OBJECT, null ), header);
    }

    /*
     GET /TMAnnouncement/index
     Returns a list of all of the TMAnnouncements.
     */
    public static ArrayList<TMAnnouncement> getAnnouncements(Context context, @SuppressWarnings("unused") String announcementType, double lat, double lon, FuelbookApplicationType appType) {

        // announcementType, lat and lon are not sent. The header carries the device's last known
        // location instead, if there is one. A body that is not a JSON array gives an empty list,
        // and elements that fail to parse are left out.
        TMWebService tmws = new TMWebService(context);

        //create the holder to hold the announcements
        ArrayList<TMAnnouncement> announcements = new ArrayList<> ();
        //create the header
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);
        //run the request here
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMAnnouncement.class.getSimpleName() + INDEX, JSON_OBJECT, null ), header);
        // A failed request has no body; null tells the controller to ask again on its next call.
        if (jsonString == null) return null;
        try {
             // Logs the whole raw body at debug level before parsing it.
             Log.d("TMWebService.getAnnouncements()", jsonString);
            JSONArray jsonArray = new JSONArray( jsonString );
            int numberOfItems = jsonArray.length();

            for (int i = 0; i < numberOfItems; i ++){
                try{
                    announcements.add(new TMAnnouncement(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".getAnnouncements()", "Error parsing specific announcement.");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".getAnnouncements()", "Error parsing json array for TMAnnouncement.");
            e.printStackTrace();
        }

        return announcements;
    }

    /**
     * GET /TMConfiguration
     * fetches the TMConfiguration from the service
     *
     * @param context of application
     * @return jsonstring
     */
    public static String getTMConfiguration(Context context, FuelbookApplicationType appType) {
        // Returns the raw body of TMConfiguration.json unparsed, so the caller must handle a null
        // or malformed response.
        TMWebService tmws = new TMWebService(context);
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);

        String url = tmws.getURLForResourceWithFormatAndIDAsRest("TMConfiguration", JSON_OBJECT, null );
        return KHHttpHandler.getJson(url, header);
    }

    /*
     POST /TMCardForm
     Posts the provided TMCardForm to the system.
    @param json the card form

    @return whether the response was non-empty and not "ERROR"
    */
    public static boolean postCardFormWithValues(Context context, JSONObject json, FuelbookApplicationType appType) {

        // POSTs the given JSON to TMCardForm.json with the normal header.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);

        //run the post
        String responseString = KHHttpHandler.postJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMCARD_FORM, JSON_OBJECT, null ), json, header);

        // Only the empty check ignores letter case; the "ERROR" check is exact, so a body of
        // "error" counts as success.
        return responseString != null && !responseString.equalsIgnoreCase("") && !responseString.equals("ERROR");
    }

    /**
     * Fetches the discount program.
     *
     * GET /TMDiscountProgram/me
     *
     * @return the discount program, or null if the response could not be parsed
     */
    public static TMDiscountProgram getDiscountProgram(Context context, FuelbookApplicationType appType) {
        // Requests TMDiscountProgram/me.json by passing "me" as the object ID to the URL builder.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);

        //run the request
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest("TMDiscountProgram", JSON_OBJECT, "me"), header);

        // Both the raw body and the exception go to Timber before null is returned.
        try {
            //creates a JSON object
            JSONObject jsonObject = new JSONObject(jsonString);
            return new TMDiscountProgram(jsonObject);
        } catch (JSONException e) {
            //error message in here
            Timber.e(jsonString);
            Timber.e(e);
            return null;
        }
    }

    /**
     * GET /TMPartner
     * fetches a single TMPartner
     *
     * @return the partner, or null if the response could not be parsed
     */
    public static TMPartner getPartner(Context context, FuelbookApplicationType appType){
        // Requests TMPartner.json with no object ID. It fails the same way as getDiscountProgram:
        // the body and exception are logged through Timber, then null.
        TMWebService tmws = new TMWebService(context);

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);

        //run the request
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest("TMPartner", JSON_OBJECT, null), header);

        try {
            //creates a JSON object
            JSONObject jsonObject = new JSONObject(jsonString);
            return new TMPartner(jsonObject);
        } catch (JSONException e) {
            //error message in here
            Timber.e(jsonString);
            Timber.e(e);
            return null;
        }
    }

    /**
     * POST /TMFuelCodeUserForm
     * Posts the provided TMFuelCodeUserForm to the system.
     *
     * @return a map holding the token and partner settings, or an error
     */
    public static HashMap<String, String> postFuelCodeFormWithValues(Context context, JSONObject json, FuelbookApplicationType appType, String discountCode) {
        // Starts from the normal header, then puts discountCode under the same "code" key that
        // addDiscountCodeToHeader may have filled from the stored fuel code. The argument
        // therefore replaces any stored code for this request.
        TMWebService tmws = new TMWebService(context);
        HashMap<String, String> responseToReturn = new HashMap<>();
        String token = null;

        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);
        header.put(HeaderKey.DISCOUNT_CODE.keyValue(context.getString(R.string.app_prefix)), discountCode);

        //run the post
        HashMap<String, String> response = KHHttpHandler.postJsonForFullResponse(tmws.getURLForResourceWithFormatAndIDAsRest(TMFuelCodeUserForm.class.getSimpleName(), JSON_OBJECT, null), json, header);
        String status = response.get("STATUS");
        String returnJSON = response.get("JSON");

        //the results are collected in a map keyed by setting name
        if (status != null && status.equalsIgnoreCase("201")) {
            // Only a 201 status parses the body. allowsServiceOption is read first from
            // discountProgram and then from fleet.discountProgram, so the fleet value wins when
            // both are present. A fleet object without discountProgram, or any other parse error
            // part way through, stops parsing. Entries put so far remain, and TOKEN is still
            // stored, as null if the token itself was missing.
            try {
                JSONObject jsonObject = new JSONObject(returnJSON);
                token = jsonObject.getString("token");
                JSONObject discountProgramJSONObject = jsonObject.optJSONObject("discountProgram");
                if (discountProgramJSONObject != null) {
                    responseToReturn.put("allowsServiceOption", discountProgramJSONObject.getString("allowsServiceOption"));
                }

                JSONObject fleetJSONObject = jsonObject.optJSONObject("fleet");
                if (fleetJSONObject != null) {
                    JSONObject fleetDiscountProgramJSONObject = fleetJSONObject.getJSONObject("discountProgram");
                    responseToReturn.put("allowsServiceOption", fleetDiscountProgramJSONObject.getString("allowsServiceOption"));
                }

                JSONObject partnerJSONObject = jsonObject.optJSONObject("partner");
                TMPartner tmPartner;
                // Partner display settings are copied into the map under their own names. When the
                // response has no partner object, these keys are absent.
                if (partnerJSONObject != null) {
                    tmPartner = new TMPartner(partnerJSONObject);
                    responseToReturn.put("colorCodeForHeader", tmPartner.getColorCodeForHeader());
                    responseToReturn.put("colorCodeForCells", tmPartner.getColorCodeForCells());
                    responseToReturn.put("urlForLogo", tmPartner.getUrlForLogo());
                    responseToReturn.put("urlForWelcomeImage", tmPartner.getUrlForWelcomeImage());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            responseToReturn.put("TOKEN", token);

        } else if (status != null && status.equalsIgnoreCase("409")) {
            // 409 maps to the fixed message "Invalid Code". Any other status, or no status at all,
            // copies the full response's ERROR entry as it is.
            responseToReturn.put("ERROR", "Invalid Code");
        } else {
            responseToReturn.put("ERROR", response.get("ERROR"));
        }

        return responseToReturn;
    }

    /**
     * GET /TMTrucker/:id
     * Retrieves an existing TMTrucker.
     */
    public static TMTrucker getTruckerById(Context context, long id, FuelbookApplicationType appType) {
        // Converts the numeric ID to its decimal string, so 42 becomes "42", and delegates.
        return getTruckerById(context, ""+id, appType);
    }
    /**
     * GET /TMTrucker/:id
     * Retrieves an existing TMTrucker.
     */
    public static TMTrucker getTruckerById(Context context, String id, FuelbookApplicationType appType) {
        // The URL is built by hand as the base + "/TMTrucker/" + id + ".json" instead of through
        // the URL builder. A null ID skips the request. A body that is not a JSON object also
        // becomes a TMTrucker built from null, so callers get an object on both paths rather than
        // null.
        TMWebService tmws = new TMWebService(context);
        if (id == null) {
            return new TMTrucker( (JSONObject) null );
        }
        TMTrucker trucker = null;

        String url = tmws.getBaseURL()+"/"+ TMTrucker.class.getSimpleName()+"/"+id+JSON_OBJECT;
        String response = KHHttpHandler.getJson(url, tmws.getHeaderWithApiKey(context, appType));
        try {
            JSONObject jsonObject = new JSONObject( response );
            trucker= new TMTrucker( jsonObject );

        } catch (JSONException e) {
            trucker= new TMTrucker( (JSONObject) null );
        }


        return trucker;
    }

    /**
     * GET /TMTrucker/savingsSetup
     * Create a new TMTrucker via the savings card setup.
     * Parameters
     * @cardNumber String
     */
    public static TMTrucker createTrucker(Context context, String cardNumber) {
        // A null or empty card number returns null without a request. The card number travels in
        // the prefixed cardNumber header, and the app type is always NORMAL. An empty or
        // unparseable body also returns null.
        TMTrucker trucker = null;
        TMWebService tmws = new TMWebService(context);

        if (cardNumber == null || cardNumber.equals("")) {
            return trucker;
        }

        String url = tmws.getBaseURL()+"/"+ TMTrucker.class.getSimpleName()+CREATE_TRUCKER;
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, FuelbookApplicationType.NORMAL);
        header.put(HeaderKey.DISCOUNT_CARD.keyValue(context.getString(R.string.app_prefix)), cardNumber);

        String jsonString = KHHttpHandler.getJson(url, header);

        if (jsonString != null && !jsonString.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                trucker = new TMTrucker(jsonObject);
            } catch (JSONException ignored) { }
        }

        return trucker;

    }

    /**
     * PUT /TMTrucker/:id/passwordReset
     * Reset the password of an existing TMTrucker.
     * Parameters
     * @id ID
     * @json [TMTrucker]
     */
    public static TMTrucker updateTruckerPassword(Context context, String truckerId, JSONObject json) {
        TMTrucker trucker;
        // PUT to the base + "TMTrucker/" + id + "/passwordReset.json" with the JSON body, always
        // as MANAGER. Null inputs, a null response and an unparseable response all give a
        // TMTrucker built from null, never null itself.
        TMWebService tmws = new TMWebService(context);

        if (truckerId == null || json == null) {
            return new TMTrucker((JSONObject) null);
        }
        String url = tmws.getBaseURL() + TMTrucker.class.getSimpleName() + "/" + truckerId + PASSWORD_RESET;
        String response = KHHttpHandler.putJson(url, json, tmws.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER));
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                trucker = new TMTrucker(jsonObject);
            } catch (JSONException e) {
                trucker = new TMTrucker((JSONObject) null);

            }
        } else {
            trucker = new TMTrucker((JSONObject) null);
        }

        return trucker;
    }

    /**
     * GET /TMTrucker/login
     * Attempts to login to the system with the provided handle and password, sent as headers.
     * Parameters
     * @handle [String]
     * @password [String]
     */
    public static TMTrucker loginTruckerForManagerApp(Context context, String handle, String password) {
        // The credentials go in the prefixed handle and password headers of a GET to the base +
        // "TMTrucker/login.json", with the app type fixed to MANAGER.
        TMTrucker returnTrucker = null;
        TMWebService tmws = new TMWebService(context);

        String url = tmws.getBaseURL()+ TMTrucker.class.getSimpleName()+ LOGIN_TRUCKER;
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, FuelbookApplicationType.MANAGER);
        header.put(HeaderKey.HANDLE.keyValue(context.getString(R.string.app_prefix)), handle);
        header.put(HeaderKey.PASSWORD.keyValue(context.getString(R.string.app_prefix)), password);

        String jsonString = KHHttpHandler.getJson(url, header);

        if (jsonString != null && !jsonString.equals("")) {
            // The trimmed body is compared, ignoring case, with each TruckerManagerLoginError
            // error string in declaration order, and the first match wins. A match other than
            // NO_ERROR returns a trucker that carries that error instead of account data.
            jsonString = jsonString.trim();
            TMTrucker.TruckerManagerLoginError truckerLoginError = TMTrucker.TruckerManagerLoginError.NO_ERROR;

            for (TMTrucker.TruckerManagerLoginError loginError : TMTrucker.TruckerManagerLoginError.values()) {
                if (jsonString.equalsIgnoreCase(loginError.getErrorString())) {
                    truckerLoginError = loginError;
                    break;
                }
            }

            if (truckerLoginError != TMTrucker.TruckerManagerLoginError.NO_ERROR) {
                return new TMTrucker(truckerLoginError);
            }

            // Any other body is parsed as a trucker JSON object. An empty, null or unparseable
            // body returns null.
            try {
                returnTrucker = new TMTrucker(new JSONObject(jsonString));
            } catch (JSONException ignored) { }
        }
        return returnTrucker;
    }

    /**
     * PUT /TMCoupon/TMCoupon/create
     * Creates and stores a new coupon on the server.
     * Parameters
     * @json [TMCoupon]
     */
    public static TMCoupon createCoupon(Context context, JSONObject json, FuelbookApplicationType appType) {
        // A null body returns null before any request is sent. The path repeats the class name,
        // giving the base + "TMCoupon/TMCoupon/create.json". The request is a PUT with the
        // caller's app type, and an empty or unparseable response returns null.
        TMWebService tmws = new TMWebService(context);
        if (json == null) {
            return null;
        }
        TMCoupon coupon = null;

        String url = tmws.getBaseURL() + TMCoupon.class.getSimpleName() + "/" + TMCoupon.class.getSimpleName() + CREATE_COUPON;
        String response = KHHttpHandler.putJson(url, json, tmws.getHeaderWithApiKey(context, appType));
        if (response != null && !response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                coupon = new TMCoupon(jsonObject);
            } catch (JSONException e) {
            }
        }

        return coupon;

    }

    /**
     * PUT /TMCoupon/:id
     * Updates a TMCoupon with the information provided in the TMCoupon object.
     * Parameters
     *
     * @json [TMCoupon]
     * @id ID
     */
    public static void putCoupon(Context context, String couponId, JSONObject json, FuelbookApplicationType appType) {
        // PUT to the base + "TMCoupon/" + id + ".json". The response is discarded, so the caller
        // learns nothing about success or failure.
        TMWebService tmws = new TMWebService(context);


        String url = tmws.getBaseURL() + TMCoupon.class.getSimpleName() + "/" + couponId + JSON_OBJECT;
        KHHttpHandler.putJson(url, json, tmws.getHeaderWithApiKey(context,appType));
    }

    /**
     * DELETE /TMCoupon/:id
     * Removes an existing TMCoupon.
     * Parameters
     * @id ID
     */
    public static void deleteCoupon(Context context, String couponId) {

        // Sends a DELETE with a MANAGER header and ignores the result.
        TMWebService tmws = new TMWebService(context);

        String url = tmws.getBaseURL()+ TMCoupon.class.getSimpleName()+"/"+couponId+JSON_OBJECT;
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,FuelbookApplicationType.MANAGER);

        KHHttpHandler.delete(url, header);
    }

    /**
     * GET /TMCoupon/:id
     * Retrieves an existing TMCoupon.
     */
    public static TMCoupon getCouponById(Context context, String couponId, FuelbookApplicationType appType) {
        // A body that is not a JSON object gives a TMCoupon built from null rather than null.
        TMWebService tmws = new TMWebService(context);
        TMCoupon coupon;

        String url = tmws.getBaseURL()+ TMCoupon.class.getSimpleName()+"/"+couponId+JSON_OBJECT;
        String response = KHHttpHandler.getJson(url, tmws.getHeaderWithApiKey(context,appType));
        try {
            JSONObject jsonObject = new JSONObject(response);
            coupon = new TMCoupon(jsonObject);

        } catch (JSONException e) {
            coupon = new TMCoupon(null);
        }

        return coupon;
    }

    /**
     * GET /TMCoupon/index
     * Returns a list of TMCoupons; the given coordinates are passed to each coupon.
     */
    public static ArrayList<TMCoupon> getCouponsByGpsCoordinates(Context context, double latitude, double longitude, FuelbookApplicationType appType) {
        // The coordinates are not sent in the request; the header takes the device's last known
        // location when one exists. The coordinates are only handed to each TMCoupon constructor
        // along with that coupon's JSON.
        TMWebService tmws = new TMWebService(context);
        //Create an array for the end result
        ArrayList<TMCoupon> coupons = new ArrayList<> ();
        //Construct the header
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context, appType);
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(TMCoupon.class.getSimpleName() + INDEX, JSON_OBJECT, null ), header);
        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            int numberOfItems = jsonArray.length();

            for (int i = 0; i < numberOfItems; i ++){
                try{
                    coupons.add(new TMCoupon(jsonArray.getJSONObject(i), latitude, longitude));
                } catch (JSONException e) {
                    Log.e(TAG + ".getCouponsByGpsCoordinates()", "Error parsing specific coupon");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".getCouponsByGpsCoordinates()", "Error parsing JSONArray");
            e.printStackTrace();
        }

        return coupons;
    }

    /**
     * GET /TMTrucker/:id/locationsToManage
     * Retrieves a list of locations that a trucker can manage
     * @param id - a Long
     * @return a list of TMLocation objects
     *
     * */
    public static ArrayList<TMLocation> getLocationsToManage(Context context, long id) {
        return getLocationsToManage(context, ""+id);
    }

    /**
     * GET /TMTrucker/:id/locationsToManage
     * Retrieves a list of locations that a trucker can manage.
     *
     * @param id - A string that uniquely identifies the trucker.
     * @return A list of TMLocation objects.
     */

    public static ArrayList<TMLocation> getLocationsToManage(Context context, String id) {
        // A null or empty ID returns an empty list without a request. The GET goes to the base +
        // "TMTrucker/" + id + "/locationsToManage.json" with a MANAGER header. Broken elements are
        // skipped, and a broken body gives an empty list.
        TMWebService tmws = new TMWebService(context);
        ArrayList<TMLocation> locations = new ArrayList<> ();
        if (id == null || id.equals("")) {
            return locations;
        }
        String url = tmws.getBaseURL()+ TMTrucker.class.getSimpleName()+"/"+id+LOCATIONS_TO_MANAGE;
        HashMap<String, String> header = tmws.getHeaderWithApiKey(context,FuelbookApplicationType.MANAGER );
        String response = KHHttpHandler.getJson(url, header);
        try {
            JSONArray jsonArray = new JSONArray(response);
            int numberOfItems = jsonArray.length();
            for (int i = 0; i < numberOfItems; i++) {
                try {
                    locations.add(new TMLocation(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG + ".getLocationsToManage()", "Error parsing specific location");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG + ".getLocationsToManage()", "Error parsing JSONArray");
            e.printStackTrace();
        }

        return locations;
    }

    /**
     * GET /TMLocation/:id
     * Retrieves an existing TMLocation.
     * @param id A long
     * @return a TMLocation object
     */
    public static TMLocation getLocationById(Context context, long id, Double latitude, Double longitude, FuelbookApplicationType appType) {
        return getLocationById(context, ""+id, latitude, longitude, appType);
    }

    /**
     * GET /TMLocation/:id
     * Retrieves an existing TMLocation.
     *
     * @param id - A string that uniquely identifies a TMLocation.
     * @return a TMLocation object
     */
    public static TMLocation getLocationById(Context context, String id, Double latitude, Double longitude, FuelbookApplicationType appType) {
        // Uses the URL builder with the ID as the object ID, giving TMLocation/<id>.json. A null
        // ID gives a TMLocation built from null, without a request.
        TMWebService tmws = new TMWebService(context);
        TMLocation location;

        if (id == null) {
            return new TMLocation( (JSONObject) null );
        }


        String urlString = tmws.getURLForResourceWithFormatAndIDAsRest(TMLocation.class.getSimpleName(), JSON_OBJECT, id);

        // The request is timed in wall-clock milliseconds and the duration is logged at debug
        // level, so 350 ms logs "web request time: 350".
        long startTimeMillis = Calendar.getInstance().getTimeInMillis();
        String response = KHHttpHandler.getJson(urlString, tmws.getHeaderWithApiKey(context,appType));
        long endTimeMillis = Calendar.getInstance().getTimeInMillis();
        long totalTimeMillis = (endTimeMillis - startTimeMillis);

        Log.d(TAG,String.format("web request time: %d", totalTimeMillis));

        try {
            JSONObject jsonObject = new JSONObject( response );
            // The origin point is used only when both coordinates are non-null; a single null
            // coordinate is treated the same as none. An unparseable body gives a TMLocation built
            // from null.
            if(latitude != null && longitude != null){
                location = new TMLocation(jsonObject, latitude, longitude);
            } else {
                location = new TMLocation(jsonObject);
            }
        } catch (JSONException e) {
            location = new TMLocation(null);
        }
        return location;
    }

    /**
     * Downloads a list of all the Highways as JSONObject and returns a HighwayController for display in a
     * human readable form.
     *
     * @param context The application context
     * @return Returns a HighwayController
     */
    public static HighwayController getHighwayController(Context context, FuelbookApplicationType appType){

        // The controller receives null when the highway response is not a JSON object.
        return new HighwayController( getLocationObject(context, HIGHWAYS_LIST, appType) );

    }

    /**
     * Downloads a list of all of states as JSONObject and returns a StateController for display in a
     * human readable form.
     *
     * @param context The application context
     * @return Returns a StateController
     */
    public static StateController getStateController(Context context, FuelbookApplicationType appType){

        // Same as getHighwayController, but reads TMLocation/stateProvinces.json.
        return new StateController( getLocationObject(context, STATE_PROVINCE_LIST, appType) );

    }

    /**
     * Downloads a list of all of services as JSONArray and returns a ServiceController for display in a
     * human readable form.
     *
     * @param context The application context
     * @return Returns a ServiceController
     */
    public static ServiceController getServiceController(Context context, FuelbookApplicationType appType){
        // Services come back as a JSON array from TMLocation/serviceObjects.json. When the body is
        // not an array, ServiceController receives null.
        TMWebService tmws = new TMWebService(context);


        String url = TMLocation.class.getSimpleName() + SERVICE_LIST_OBJECTS;
        JSONArray serviceObjects = null;
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(url, JSON_OBJECT, null ), tmws.getHeaderWithApiKey(context,appType));
        try
        {
            serviceObjects = new JSONArray( jsonString );
        }
        catch (JSONException ignored)
        {
        }

        return new ServiceController( serviceObjects );
    }

    /**
     * Downloads a JSONObject for use by the Controller classes
     *
     * @param context The application context
     * @return Returns a JSONObject
     */
    private static JSONObject getLocationObject(Context context, String serviceExtension, FuelbookApplicationType appType){
        // Shared by the highway and state loaders. It GETs TMLocation plus the given extension
        // plus .json and returns the body as a JSONObject, or null when the body does not parse.
        TMWebService tmws = new TMWebService(context);


        String url = TMLocation.class.getSimpleName() + serviceExtension;
        JSONObject jsonObject = null;
        String jsonString = KHHttpHandler.getJson(tmws.getURLForResourceWithFormatAndIDAsRest(url, JSON_OBJECT, null ), tmws.getHeaderWithApiKey(context,appType));
        try
        {
            jsonObject = new JSONObject( jsonString );
        }
        catch (JSONException ignored)
        {
        }

        return jsonObject;
    }

    /**
     * Take a JSONObject of a location and add the JSONObject to the server.
     *
     * @param context The application content
     * @param locationID The location ID
     * @param jsonObject The JSONObject describing the location
     */
    public static void putLocation(Context context, String locationID, JSONObject jsonObject, FuelbookApplicationType appType){
        // PUT of the location JSON to the base + "/TMLocation/" + id + ".json". The response is
        // ignored.
        TMWebService tmws = new TMWebService(context);


        String url = tmws.getBaseURL()+ "/" + TMLocation.class.getSimpleName()+"/"+locationID+JSON_OBJECT;
        KHHttpHandler.putJson(url, jsonObject, tmws.getHeaderWithApiKey(context,appType));
    }

    /**
     * Access the TMWebService and check in
     *
     * @param context The application context
     */
    public static void performCheckinHit(Context context){
        // GET to the base + CHECK_IN with a NORMAL header, on the calling thread. The response is
        // ignored.
        TMWebService tmws = new TMWebService(context);


        KHHttpHandler.getJson(tmws.getBaseURL()+ CHECK_IN, tmws.getHeaderWithApiKey(context, FuelbookApplicationType.NORMAL));
    }

    /**
     * Access the TMWebService and hit the analytics site
     *
     * @param context The application context
     */
    public static void performAnnouncementHit(Context context, long announcementID, FuelbookApplicationType appType){
        performAnnouncementHit(context, ""+announcementID, appType);
    }

    /**
     * Access the TMWebService and hit the analytics site
     *
     * @param context The application context
     * @param announcementID A unique identifier of the announcement
     */
    public static void performAnnouncementHit(Context context, final String announcementID, final FuelbookApplicationType appType){
        // A null context returns without building a header or sending anything.
        if(context == null){
            return;
        }
        final TMWebService tmws = new TMWebService(context);

        // The header is built on the calling thread because it reads the context (preferences,
        // package info and location). Only the network call runs on the new thread, so this method
        // returns before the request finishes, and the response is discarded.
        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType);

        Thread thread = new Thread() {
            @Override
            public void run() {
                    KHHttpHandler.getJson(tmws.getBaseURL()+ "/" + TMAnnouncement.class.getSimpleName() + "/" + announcementID +JSON_OBJECT, header);

            }
        };
        thread.start();
    }

    /**
     * Access the TMWebService and hit the analytics site
     *
     * @param context The application context
     * @param announcementID A unique identifier of the announcement
     */
    public static void performAnnouncementHitWithClickType(Context context, final String announcementID, final FuelbookApplicationType appType, ClickType clickType){
        if(context == null) {
            return;
        }
        final TMWebService tmws = new TMWebService(context);

        // Same as performAnnouncementHit, plus a prefixed analyticsLabel header holding the click
        // type's web name. clickType must not be null, since getWebName is called on it before the
        // thread starts.
        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType);

        //add the click type here
        header.put(String.format("%s%s", context.getString(R.string.app_prefix), "analyticsLabel"), clickType.getWebName());


        Thread thread = new Thread() {
            @Override
            public void run() {

                    KHHttpHandler.getJson(tmws.getBaseURL()+ "/" + TMAnnouncement.class.getSimpleName() + "/" + announcementID +JSON_OBJECT, header);

            }
        };
        thread.start();
    }


    /**
     * Access the TMWebService and hit the impression site for an announcement hit
     *
     * @param context The application context
     * @param announcementID A unique identifier of the announcement
     */
    public static void performAnnouncementImpressionHit(Context context, final String announcementID, final FuelbookApplicationType appType){
        // Same background pattern as the other announcement hits, but the target is
        // TMAnnouncement/<id>/impression.json.
        if(context == null){
            return;
        }
        final TMWebService tmws = new TMWebService(context);

        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context,appType);

        Thread thread = new Thread() {
            @Override
            public void run() {
                KHHttpHandler.getJson(tmws.getBaseURL()+ "/" + TMAnnouncement.class.getSimpleName() + "/" + announcementID + "/impression" + JSON_OBJECT, header);

            }
        };
        thread.start();
    }


    /**
     * Access the TMWebService and hit the analytics site
     *
     * @param context The application context
     */
    public static void performCouponHit(Context context, long couponID){
        performCouponHit(context, ""+couponID);
    }

    /**
     * Access the TMWebService and hit the analytics site
     *
     * @param context The application context
     * @param couponID A unique identifier of the coupon
     */
    public static void performCouponHit(Context context, final String couponID){
        // Hits the same URL that getCouponById reads, the base + "TMCoupon/" + id + ".json". It
        // runs on a background thread with a NORMAL header and discards the result.
        if(context == null){
            return;
        }
        final TMWebService tmws = new TMWebService(context);
        final HashMap<String, String> header = tmws.getHeaderWithApiKey(context, FuelbookApplicationType.NORMAL);
        Thread thread = new Thread() {
            @Override
            public void run() {
                 KHHttpHandler.getJson(tmws.getBaseURL()+ TMCoupon.class.getSimpleName() +"/"+couponID+JSON_OBJECT, header);

            }
        };
        thread.start();
    }

    /**
     * Utility method for constructing the header
     * @param context for request
     * @return a construct header
     */
    private HashMap<String, String> getHeaderWithApiKey(Context context, FuelbookApplicationType appType) {
        // Delegates with no coordinates, which makes the header fall back to the device's last
        // known location.
        return getHeaderWithApiKey(context, appType, null, null);
    }

    /**
     * Utility method for constructing the header
     * @param context for request
     * @return a construct header
     */
    private HashMap<String, String> getHeaderWithApiKey(Context context, FuelbookApplicationType appType, Double latitudeCoord, Double longitudeCoord) {

        // Builds a new map on every call. The platform, udid, tmVersion, language and dev keys get
        // "kha-" after the prefix, and the rest use the plain prefix. With a prefix of "p-", the
        // API key goes under "p-apikey" and the platform under "p-kha-platform".
        HashMap<String, String> header = new HashMap<> ();

        String prefPrefix =  context.getString(R.string.app_prefix);

        header.put(HeaderKey.API.keyValue(prefPrefix), getApiKey());
        header.put(HeaderKey.PLATFORM.keyValue(prefPrefix + "kha-"), ANDROID);
        header.put(HeaderKey.UDID.keyValue(prefPrefix + "kha-"), getUniqueIdentifier(context));
        header.put(HeaderKey.OS_VERSION.keyValue(prefPrefix), getOsVersion());
        header.put(HeaderKey.APPLICATION_VERSION.keyValue(prefPrefix + "kha-"), getApplicationVersion(context));
        header.put(HeaderKey.LANGUAGE.keyValue(prefPrefix + "kha-"), getLanguage());
        // ignoreanalytics is set to "YES" on every header built here.
        header.put(HeaderKey.IGNORE_ANALYTICS.keyValue(prefPrefix), "YES");
        addDiscountCodeToHeader(prefPrefix, getDiscountFuelCode(), header);

        // Explicit coordinates take precedence. When either one is null, the device's last known
        // location is used if available; otherwise no lat/lon headers are sent.
        if(latitudeCoord != null && longitudeCoord != null) {
            header.put(HeaderKey.LATITUDE.keyValue(prefPrefix), String.valueOf(latitudeCoord));
            header.put(HeaderKey.LONGITUDE.keyValue(prefPrefix), String.valueOf(longitudeCoord));
        } else {
            setLocationHeadersIfPresent(header, context);
        }

        //add the developer options header: "Y" for debuggable builds
        String devValue = "N";
        if(context != null){
            // Y when the installed app is marked debuggable in its ApplicationInfo flags, N
            // otherwise.
            devValue = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))?"Y":"N";
            header.put(HeaderKey.DEVMODE.keyValue(prefPrefix + "kha-"), devValue);
        }else{
            header.put(HeaderKey.DEVMODE.keyValue(prefPrefix + "kha-"), "N");
        }

        //add the application type request in here
        if(appType != null){
            // A null app type is sent as NORMAL's header value.
            header.put(HeaderKey.APPLICATION_TYPE.keyValue(prefPrefix), appType.getHeaderValue());
        }else{
            header.put(HeaderKey.APPLICATION_TYPE.keyValue(prefPrefix), FuelbookApplicationType.NORMAL.getHeaderValue());
        }

        // The app API key header is sent only for white-label builds.
        if (isWhiteLabel()) {
            header.put(HeaderKey.APP_API.keyValue(prefPrefix), getAppApiKey());
        }

        // The discount token is added last, and only when it is non-null.
        setTokenHeaderIfPresent(prefPrefix, header);

        return header;
    }

    private String getLanguage() {
        // Sends only the language code of the default locale, such as "en", without the country.
        return Locale.getDefault().getLanguage();
    }

    private void setTokenHeaderIfPresent(String prefPrefix, HashMap<String, String> header) {
        if (discountToken != null) {
            header.put(HeaderKey.DISCOUNT_TOKEN.keyValue(prefPrefix), discountToken);
        }
    }

    @SuppressLint("MissingPermission")
    private void setLocationHeadersIfPresent(HashMap<String, String> header, Context context) {
        // Asks for the best enabled provider that meets coarse accuracy and medium power, and
        // reads only that provider's cached last fix. No new fix is requested, so the headers are
        // skipped when no provider is enabled or the provider has no fix yet. The lint suppression
        // means the location permission is not checked here.
        if (context != null) {
            LocationManager locationManager =(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);

            String provider = locationManager.getBestProvider(criteria, true);

            Location location = null;

            if (provider != null) {
                location = locationManager.getLastKnownLocation(provider);
            }

            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                String prefPrefix = context.getString(R.string.app_prefix);
                header.put(HeaderKey.LATITUDE.keyValue(prefPrefix), String.valueOf(latitude));
                header.put(HeaderKey.LONGITUDE.keyValue(prefPrefix), String.valueOf(longitude));
            }
        }
    }

    /**
     * Returns a random UUID generated on first use and kept in private preferences, so later calls
     * on the same install get the same value. apply() writes asynchronously, so the value is
     * returned before it reaches disk. Without a context, the fixed DEFAULT_UUID string is
     * returned.
     */
    private String getUniqueIdentifier(Context context) {
        String result = DEFAULT_UUID; // Return this if it could not be generated.

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);

            if (sp.contains(STORED_UUID)) {
                result = sp.getString(STORED_UUID, DEFAULT_UUID);
            } else {
                result = UUID.randomUUID().toString();
                sp.edit().putString(STORED_UUID, result).apply();
            }
        }

        return result;
    }

    /**
     * The device's API level as a decimal string, so API level 30 gives "30".
     */
    private String getOsVersion() {
        return "" + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * The installed package's versionName, or "0.0" when there is no context or the package lookup
     * fails.
     */
    private String getApplicationVersion(Context context) {
        String result = "0.0";
        if(context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                result = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG+".getApplicationVersion()", e.getMessage());
            }
        }
        return result;
    }
}
