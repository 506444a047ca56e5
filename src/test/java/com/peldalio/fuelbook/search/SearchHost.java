/*
 * A test activity that takes the home screen's place for the search fragments. It hosts
 * FuelbookSearchFragment in android.R.id.content, swaps fragments there on request, and answers
 * location requests from static state. start() must run before each host is built. It starts a
 * StandInServer, points the web service URL properties at it, installs PlayServicesPackages and
 * sets up Picasso. It also resets fix and locationRefused so a test does not inherit an earlier
 * test's settings. Tests then use waitFor to idle the main looper while background calls return.
 */
package com.peldalio.fuelbook.search;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import playhost.PlayServicesPackages;
import standin.StandInServer;

/** Stands where the home screen stands: a back stack of fragments, the fix, the services host. */
public class SearchHost extends FBBaseActivity implements IFragmentListener, ILocationAwareFragmentListener {
    /**
     * Static, so a host rebuilt by recreate and the tests themselves see the same fix. start()
     * resets it to one fixed coordinate.
     */
    static Location fix;
    /**
     * When true, requestLocation reports a refused permission instead of delivering fix. Tests set
     * it after start() when they need that path.
     */
    static boolean locationRefused;

    static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        System.setProperty(WebServiceSettings.DIRECTIONS_URL_PROPERTY, server.directionsUrl());
        PlayServicesPackages.install();
        try { // Robolectric starts no content provider, so Picasso's own one never hands it a context
            // setSingletonInstance throws IllegalStateException once a singleton exists. Later
            // tests in the same process therefore keep the first instance, and the exception is
            // swallowed.
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
        }
        fix = new Location("gps");
        fix.setLatitude(41.6);
        fix.setLongitude(-92.4);
        locationRefused = false;
        return server;
    }

    /** Idles the main looper until the condition holds (answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 rounds of idle plus 20 ms sleep, about six seconds. It returns
        // without error on timeout, so callers assert afterwards. The final idle runs whatever the
        // last answer posted.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment top() {
        // Returns null until a fragment has been committed to the content container.
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) { // a recreated host gets its fragments back
            // commitNow makes the search fragment present before setup() returns, so tests can
            // look up its views straight away.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new com.peldalio.fuelbook.fragment.FuelbookSearchFragment()).commitNow();
        }
    }

    @Override
    public void requestLocation() {
        // The answer is posted rather than given inline, so the fragment receives its fix after
        // requestLocation has returned. top() is read when the post runs, so whichever fragment is
        // on top at that moment is answered. A top fragment that is not an IFBBaseFragment gets
        // nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (top() instanceof IFBBaseFragment && locationRefused) ((IFBBaseFragment) top()).noLocationPermission();
            else if (top() instanceof IFBBaseFragment) ((IFBBaseFragment) top()).onLocationRetrieved(fix);
        });
    }

    @Override
    public void addFragment(Fragment f, boolean replaceCurrent) {
        // replaceCurrent is ignored: every added fragment replaces the current one and goes on the
        // back stack, so onBackPressed returns to the previous screen. commit() is asynchronous,
        // so callers idle the looper before reading the new fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).addToBackStack(null).commit();
    }

    @Override
    public void addFragment(Fragment f) {
        addFragment(f, true);
    }

    @Override
    public void replaceFragment(Fragment f) {
        // This adds no back stack entry, so back does not return to the replaced fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
    }

    /**
     * Coupon inspection does nothing in this host.
     */
    @Override
    public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> views, int position) {
    }
}
