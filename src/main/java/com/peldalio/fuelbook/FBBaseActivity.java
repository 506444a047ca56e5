/*
 * Base of the activities, setting up analytics and the optional title in onCreate. The location
 * helpers check grants and providers, then show dialogs that lead back into the permission prompt,
 * into system settings, or to finish(). The welcome-image flags live in the application's shared
 * preferences. The web-service getters delegate to the application instance, so a screen and the
 * application give identical values for each request. A subclass must set title before
 * super.onCreate for it to take effect.
 */
package com.peldalio.fuelbook;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.formasytems.fuelbook.WebRequestableContext;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelbookInternalConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's activities: the action bar title, analytics, location permission and
 * settings prompts, the welcome-image flags, sharing, the flavour flags and the web-service
 * settings.
 */
public class FBBaseActivity extends AppCompatActivity implements WebRequestableContext {

    public static final String TAG = "Fuelbook";

    /** The request code LocationAwareActivity.onRequestPermissionsResult answers. */
    protected static final int LOCATION_PERMISSION_REQUEST = 42;

    /**
     * May stay null; locationServicesAreEnabled then looks up the system service itself.
     */
    protected LocationManager mLocationManager;
    /** Set by a subclass before super.onCreate to title the action bar. */
    protected String title;
    /**
     * Null until onCreate runs, so subclasses can log events only after calling super.onCreate.
     */
    protected FirebaseAnalytics firebaseAnalytics;

    public FBBaseActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // With no title set, the activity keeps the label it already has.
        if (title != null) {
            setTitle(title);
        }
    }

    // region location

    public boolean hasLocationPermissions() {
        // Either grant is enough, so a user who allowed only approximate location passes this
        // check.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocationPermissions() {
        // Asking for both lets the user choose precise or approximate; the prompt is asynchronous,
        // so nothing is granted yet when this returns.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    public boolean shouldShowLocationPermissionsRationale() {
        // Only the fine permission is consulted: true after it was denied once, false on first ask
        // or after "don't ask again".
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Explains why the location is needed, then asks again. */
    public void alertRequireLocationPermissions() {
        new AlertDialog.Builder(this)
                .setTitle("Location Needed")
                .setMessage("Fuelbook uses your location to find fuel stops near you.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reopens the system prompt; Cancel only dismisses, leaving the caller
                        // without a grant.
                        requestLocationPermissions();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public boolean locationServicesAreEnabled() {
        // Prefers the manager a subclass stored; if the system service lookup yields null,
        // location counts as off.
        LocationManager manager = mLocationManager != null ? mLocationManager
                : (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Offers the system's location settings when location services are off. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Location Services Disabled")
                .setMessage("Turn on location services to find fuel stops near you.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is not reported back, so location has to be checked again
                        // with locationServicesAreEnabled once the user returns.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The screen cannot work without the location: say so, then close it. */
    public void alertLeavingActivityDueToNoPermissions() {
        // Not cancelable, so back or a tap outside cannot dismiss it; OK, which finishes the
        // activity, is the only way out.
        new AlertDialog.Builder(this)
                .setTitle("Location Needed")
                .setMessage("This screen needs your location and will close.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    // endregion

    // region welcome image

    public boolean userHasSeenWelcomeImage() {
        // False until updateUserHasSeenWelcomeImage(true) has stored the flag.
        return FuelbookApp.prefs(this).getBoolean(FuelbookInternalConstants.DID_SEE_WELCOME, false);
    }

    public String welcomeImageURL() {
        // Null when no URL has been stored under WELCOME_URL.
        return FuelbookApp.prefs(this).getString(FuelbookInternalConstants.WELCOME_URL, null);
    }

    public void updateUserHasSeenWelcomeImage(boolean seen) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        FuelbookApp.prefs(this).edit().putBoolean(FuelbookInternalConstants.DID_SEE_WELCOME, seen).apply();
    }

    // endregion

    // region sharing, phone, alerts

    /** A link to the web service's site whose query carries the given parameters. */
    public String makeShareString(HashMap<String, String> parameters) {
        // Starts from baseURL(), so a system-property override of the server also changes shared
        // links.
        Uri.Builder builder = Uri.parse(baseURL()).buildUpon();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Keys and values are percent-encoded; e.g. {"stop": "12 A"} appends stop=12%20A.
            // Order follows HashMap iteration, which is unspecified.
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /** Offers the text (and an optional image) to the apps that share. */
    public void shareContent(String text, String subject, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An image switches the MIME type so image-capable apps are offered; subject and text
        // still travel as extras.
        intent.setType(image != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        // The chooser shows every time, even if the user has picked a default sharing app.
        startActivity(Intent.createChooser(intent, "Share"));
    }

    public boolean hasPhoneAbility() {
        // False on devices without telephony, such as many tablets.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void alertNoPhone() {
        alertWithTitleAndMessage("No Phone", "This device cannot make phone calls.");
    }

    public void alertWithTitleAndMessage(String title, String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    // endregion

    // region flavour and web service

    // The application answers for every screen (same resources and prefs).

    @Override
    public boolean isWhiteLabel() {
        return FuelbookApp.getInstance().isWhiteLabel();
    }

    /**
     * Not part of WebRequestableContext; it reads the application's flavour boolean resource.
     */
    public boolean isPFJWhiteLabel() {
        return FuelbookApp.getInstance().isPFJWhiteLabel();
    }

    @Override
    public String apiKey() {
        return FuelbookApp.getInstance().apiKey();
    }

    @Override
    public String baseURL() {
        // Goes through WebServiceSettings, so the system-property override applies to activities
        // as well.
        return FuelbookApp.getInstance().baseURL();
    }

    @Override
    public String appAPIKey() {
        return FuelbookApp.getInstance().appAPIKey();
    }

    @Override
    public String getDiscountFuelCode() {
        return FuelbookApp.getInstance().getDiscountFuelCode();
    }

    @Override
    public String getDiscountToken() {
        // Null when no token is stored, unlike getDiscountFuelCode, whose default is an empty
        // string.
        return FuelbookApp.getInstance().getDiscountToken();
    }

    // endregion
}
