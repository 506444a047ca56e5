/*
 * Robolectric tests of several screens: a location fix reaching a location-aware screen and its
 * cache, the denied-permission path, an announcement shown and its tap recorded against a local
 * StandInServer, announcement polling that survives a listener added mid-delivery, the discount
 * keypad, a header colour and a layout. Tests that depend on background work poll with short
 * sleeps and drain the main looper with idle().
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbookcore.ui.view.AdView;
import com.peldalio.fuelbookshared.controller.AnnouncementController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    /**
     * Runs every task queued on the paused main looper, so posted callbacks finish before the
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceFixArrivesThroughPlayServicesCallbacksAndIsCached() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and a simulated GPS fix are both in place before the screen is built, so a
        // fix exists when the screen asks for one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.6);
        fix.setLongitude(-93.61);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        LocationAwareActivity activity = Robolectric.buildActivity(LocationAwareActivity.class).setup().get();
        idle();
        // The fix must reach both the screen's lastLocation field and the "location_cache"
        // preferences. Longitude is read back as a float, hence the 1e-4 tolerance.
        assertEquals(41.6, activity.lastLocation.getLatitude(), 1e-4);
        SharedPreferences cache = app.getSharedPreferences("location_cache", Context.MODE_PRIVATE);
        assertEquals(-93.61, cache.getFloat("longitude", 0), 1e-4);
    }

    @Test
    public void deniedPermissionAsksWith42ThenQfScreenAlertsAndLeaves() {
        // No permission is granted here, so connecting must make the screen request it with code
        // 42.
        QFLocationAwareActivity activity = Robolectric.buildActivity(QFLocationAwareActivity.class).setup().get();
        activity.onConnected(null);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering that request with a denial shows an alert, and pressing its positive button
        // must finish the screen.
        activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** An AdFragment whose layout is only the ad view. */
    public static class OnlyAdFragment extends AdFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is only the AdView, given the id R.id.ad_view so the test can find it,
            // and handed to bindAdUI.
            AdView view = new AdView(inflater.getContext());
            view.setId(R.id.ad_view);
            bindAdUI(view);
            return view;
        }
    }

    @Test
    public void announcementTapRecordsHitAndOpensBrowser() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The base URL property points web service calls at this server; finally clears it so
        // later tests are unaffected.
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        // one helper per process in the app; earlier tests' screens in this JVM still hold the old one
        AnnouncementHelper.Companion.setInstance(null);
        try {
            ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
            // Polls up to 100 times, 100 ms apart (about 10 s), for the screen's background fetch
            // to record an announcement.
            for (int i = 0; i < 100 && AnnouncementController.getLastAnnouncement() == null; i++) {
                Thread.sleep(100);
            }
            OnlyAdFragment fragment = new OnlyAdFragment();
            // commitNow adds the fragment synchronously, so its view exists for the lookups below.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            AdView adView = fragment.getView().findViewById(R.id.ad_view);
            assertEquals(View.VISIBLE, adView.getVisibility());
            assertEquals(View.VISIBLE, adView.findViewById(R.id.ad_banner).getVisibility());
            // The AdView's tag holds the announcement it shows; its id is numeric text, parsed to
            // count the server's hits for it.
            AnnouncementController.StoredAnnouncement shown = (AnnouncementController.StoredAnnouncement) adView.getTag();
            long id = Long.parseLong(shown.getId());
            adView.performClick();
            // A tap either starts a view intent on the touch URL or shows a dialog titled with the
            // announcement's name, depending on the announcement.
            if (shown.opensToBrowser()) {
                Intent browser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(shown.getTouchUrl(), browser.getDataString());
            } else {
                TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_bar);
                assertEquals(shown.getName(), title.getText().toString());
            }
            // The hit arrives asynchronously, so it is polled up to about 5 s; exactly one hit
            // must follow one tap.
            for (int i = 0; i < 50 && server.announcementHits(id) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, server.announcementHits(id));
        } finally {
            System.clearProperty(WebServiceSettings.BASE_URL_PROPERTY);
            server.stop();
        }
    }

    @Test
    public void aScreenStartingWhileAnAnnouncementIsHandedOutLeavesThePollingRunning() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        // handing opens once the first listener's callback has begun; started holds that callback
        // until the second listener is added.
        java.util.concurrent.CountDownLatch handing = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        // Captures the thread that made the first hand-out, so the test can check its state
        // afterwards.
        Thread[] timer = new Thread[1];
        AnnouncementHelper helper = new AnnouncementHelper();
        AnnouncementHelper.OnAnnouncementRetrievedListener first = new AnnouncementHelper.OnAnnouncementRetrievedListener() {
            public void onClearAd() { hold(); }
            public void onAnnouncementRetrieved(com.peldalio.fuelbookshared.model.TMAnnouncement a) { hold(); }
            private void hold() { // the first hand-out waits until the second screen has registered
                // Only the first hand-out blocks; later ones return at once.
                if (timer[0] != null) return;
                timer[0] = Thread.currentThread();
                handing.countDown();
                try { started.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
        };
        AnnouncementHelper.OnAnnouncementRetrievedListener second = new AnnouncementHelper.OnAnnouncementRetrievedListener() {
            public void onClearAd() { }
            public void onAnnouncementRetrieved(com.peldalio.fuelbookshared.model.TMAnnouncement a) { }
        };
        try {
            // The await expects adding this listener to lead to a hand-out on another thread
            // within 10 s.
            helper.addOnAnnouncementRetrievedListener(first);
            assertTrue(handing.await(10, java.util.concurrent.TimeUnit.SECONDS));
            helper.addOnAnnouncementRetrievedListener(second); // on the main thread, as onStart does
            started.countDown();
            // Polls up to 200 times, 10 ms apart, until the captured thread sleeps in a timed wait
            // or ends; ending fails the assertion below.
            for (int i = 0; i < 200 && timer[0].getState() != Thread.State.TIMED_WAITING && timer[0].isAlive(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Thread.State.TIMED_WAITING, timer[0].getState()); // waiting for its next run, not dead
        } finally {
            // Both listeners are removed even on failure, so neither stays registered after the
            // test.
            helper.removeOnAnnouncementRetrievedListener(first);
            helper.removeOnAnnouncementRetrievedListener(second);
            System.clearProperty(WebServiceSettings.BASE_URL_PROPERTY);
            server.stop();
        }
    }

    @Test
    public void keypadCodeIsSavedAndStoredCodeIsNotOverwrittenByStars() throws Exception {
        DiscountCodeActivity activity = Robolectric.buildActivity(DiscountCodeActivity.class).setup().get();
        // Taps 1, 2, 3, 4 and then OK, which must finish the screen and store "1234" as
        // DiscountProgram.
        for (int id : new int[]{R.id.one_button, R.id.two_button, R.id.three_button, R.id.four_button, R.id.ok_button}) {
            activity.findViewById(id).performClick();
        }
        assertTrue(activity.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        // The code may be stored after the screen finishes, so the preferences are polled up to 50
        // times, 100 ms apart, with the looper drained each time.
        for (int i = 0; i < 50 && !app.getSharedPreferences("fuelbook", 0).contains("DiscountProgram"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("1234", app.getSharedPreferences("fuelbook", 0).getString("DiscountProgram", null));

        // With a code already stored, a fresh screen shows a star in the first digit and keeps OK
        // disabled, so the stars cannot replace the stored code.
        DiscountCodeActivity again = Robolectric.buildActivity(DiscountCodeActivity.class).setup().get();
        assertEquals("*", ((TextView) again.findViewById(R.id.first_digit)).getText().toString());
        assertFalse(again.findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void faqShowsInHeaderColour() {
        // The header colour is stored before the screen starts. The FAQ screen must then use it
        // for the status bar and title its action bar FAQ.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", 0).edit().putString("ColorCodeHeader", "#1A2B3C").commit();
        PFJFAQActivity activity = Robolectric.buildActivity(PFJFAQActivity.class).setup().get();
        assertEquals("FAQ", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Color.parseColor("#1A2B3C"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void serviceAccountScreenShowsItsLayout() {
        ServiceAccountEditActivity activity = Robolectric.buildActivity(ServiceAccountEditActivity.class).setup().get();
        // The content view's first child is the inflated layout, and that layout's first child
        // must be the title text.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Service Account", ((TextView) root.getChildAt(0)).getText().toString());
    }
}
