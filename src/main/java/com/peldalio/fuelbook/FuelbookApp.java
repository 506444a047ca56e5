package com.peldalio.fuelbook;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.formasytems.fuelbook.WebRequestableContext;
import com.formasytems.fuelbook.WebServiceSettings;
import com.google.firebase.FirebaseApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbook.utility.AssetDownloadHelper;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.squareup.picasso.Picasso;

/**
 * The application: what the screens share for the life of the process (the live market and
 * asset controllers, the selected fuel stop, the fragment-animation switch, the first-run flag)
 * and the web-service settings every request is built from.
 */
public class FuelbookApp extends Application implements WebRequestableContext {

    private static final String PREFS = "fuelbook";
    private static final String FIRST_TIME_USER = "FirstTimeUser";

    /** Kotlin callers read this as FuelbookApp.instance. */
    public static FuelbookApp instance;

    private static LiveMarketController liveMarketController;
    private static AssetDownloadHelper assetDownloadController;
    private static TMLocation selectedLocation;
    private static boolean disableFragmentTransitionAnimations;
    private static FBRoutingController routingController;
    private static TMServiceSearchController serviceSearchController;

    public static FuelbookApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        liveMarketController = null;
        assetDownloadController = new AssetDownloadHelper(this);
        selectedLocation = null;
        routingController = null;
        serviceSearchController = null;
        disableFragmentTransitionAnimations = false;
        // Dynamic links and analytics need the default Firebase app, and Picasso its context;
        // where no content provider has done it (a host that starts none), it is done here.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // a previous application instance in this process set it
        }
    }

    public static LiveMarketController getLiveMarketController() {
        return liveMarketController;
    }

    public static void setLiveMarketController(LiveMarketController controller) {
        liveMarketController = controller;
    }

    /** The route origin/destination and recent addresses; made on first use. */
    public static FBRoutingController getRoutingController() {
        if (routingController == null) {
            routingController = new FBRoutingController(instance);
        }
        return routingController;
    }

    /** The state and services of the service-location search; made (and fetched) on first use. */
    public static TMServiceSearchController getServiceSearchController() {
        if (serviceSearchController == null) {
            serviceSearchController = new TMServiceSearchController(instance);
        }
        return serviceSearchController;
    }

    public static AssetDownloadHelper getAssetDownloadController() {
        return assetDownloadController;
    }

    /** The fuel stop the user has opened; the home screens clear it when they come back. */
    public static TMLocation getSelectedLocation() {
        return selectedLocation;
    }

    public static void setSelectedLocation(TMLocation location) {
        selectedLocation = location;
    }

    public static boolean isDisableFragmentTransitionAnimations() {
        return disableFragmentTransitionAnimations;
    }

    public static void setDisableFragmentTransitionAnimations(boolean disable) {
        disableFragmentTransitionAnimations = disable;
    }

    /** True until setFirstTimeUser has been called once on this device. */
    public static boolean isFirstTimeUser(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(FIRST_TIME_USER, true);
    }

    /** Records that the first run has been seen. */
    public static void setFirstTimeUser(Context context) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(FIRST_TIME_USER, false).commit();
    }

    /** The QF white label (flavour resource). */
    @Override
    public boolean isWhiteLabel() {
        return getResources().getBoolean(R.bool.is_white_label);
    }

    /** The PFJ white label (flavour resource). */
    public boolean isPFJWhiteLabel() {
        return getResources().getBoolean(R.bool.is_pfj_white_label);
    }

    @Override
    public String apiKey() {
        return getString(R.string.api_key);
    }

    @Override
    public String baseURL() {
        return WebServiceSettings.baseURL(this);
    }

    @Override
    public String appAPIKey() {
        return getString(R.string.app_api_key);
    }

    /** The stored discount (fuel) code, "" when there is none. */
    @Override
    public String getDiscountFuelCode() {
        return prefs(this).getString("DiscountProgram", "");
    }

    @Override
    public String getDiscountToken() {
        return prefs(this).getString("DiscountToken", null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
