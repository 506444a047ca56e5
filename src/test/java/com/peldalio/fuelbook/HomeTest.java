/*
 * Drives the default app's main activity under Robolectric against a local HTTP test server.
 * Before each test, the server's address is set in a system property so the app's web service
 * calls go to it. Tests that build the screen do so through start(), which waits for the first
 * alert dialog. They then tap labels with UserDriver and check four things: the fragment in the
 * holder, the shared "fuelbook" preferences, the intents started, and the counters the server
 * keeps. Preferences a test writes before start() decide how the home screen is built, so they
 * must be committed before it.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.AnnouncementHelper;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.CheckInFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.ParkingDetailFragment;
import com.peldalio.fuelbook.fragment.ParkingStartFragment;
import com.peldalio.fuelbook.fragment.SavingsDetailFragment;
import com.peldalio.fuelbook.fragment.SavingsEnterCardFragment;
import com.peldalio.fuelbook.fragment.SavingsFragment;
import com.peldalio.fuelbook.fragment.SearchServiceLocationsFragment;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.model.TMState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.StandInServer;

/** The default app's home screen, driven through its bar, popup and links against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so the exact counts asserted later (one check-in, one coupon
        // hit) see only this test's requests.
        server = StandInServer.start(0);
        // Set before any activity is built so its web calls resolve against this server; tearDown
        // clears it again.
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // A device fix is set before launch so location-dependent searches have a position from
        // the first start.
        UserDriver.setDeviceLocation(app, 41.59, -93.62);
    }

    @After
    public void tearDown() {
        // The property is cleared before the server stops so nothing built afterwards points at a
        // closed address.
        System.clearProperty(WebServiceSettings.BASE_URL_PROPERTY);
        server.stop();
    }

    /**
     * Builds the activity through create, start and resume, then runs the looper until an alert
     * dialog exists; tests that tap OK or read the first-run title rely on that dialog being open.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        UserDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return home;
    }

    /**
     * The screen a tap opened is whichever fragment now sits in the fragment holder, so this is
     * what the tests compare against fragment classes.
     */
    private Fragment shown(ActivityController<MainActivity> home) {
        return home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Parking and Info wait for a row of server data because their screens load it; the other tabs
     * are checked right after the tap.
     */
    @Test
    public void eachTabAndPopupItemOpensItsScreenWithItsData() throws Exception {
        ActivityController<MainActivity> home = start();
        assertTrue(shown(home) instanceof FuelbookSearchFragment);
        UserDriver.tap("Market");
        assertTrue(shown(home) instanceof NewLiveMarketFragment);
        UserDriver.tap("Service");
        assertTrue(shown(home) instanceof SearchServiceLocationsFragment);
        UserDriver.tap("More");
        UserDriver.tapAndWaitFor("Parking", "Junction Travel Plaza #102");
        assertTrue(shown(home) instanceof ParkingStartFragment);
        UserDriver.tap("More");
        UserDriver.tap("Check-in");
        assertTrue(shown(home) instanceof CheckInFragment);
        UserDriver.tap("More");
        UserDriver.tapAndWaitFor("Info", "Roadside assistance");
        assertTrue(shown(home) instanceof AboutFragment);
        // Diesel leads back to the search screen the activity opened on.
        UserDriver.tap("Diesel");
        assertTrue(shown(home) instanceof FuelbookSearchFragment);
    }

    @Test
    public void withoutServiceAndMarketTheBarHoldsParkingAndCheckInAndMoreOnlyInfo() throws Exception {
        // commit() writes synchronously, so both flags are stored before start() creates the
        // activity and builds its bar.
        app.getSharedPreferences("fuelbook", 0).edit().putBoolean("allowsServiceOption", false).putBoolean("showLiveMarket", false).commit();
        start();
        List<String> texts = UserDriver.texts();
        assertFalse(texts.contains("Market"));
        assertFalse(texts.contains("Service"));
        assertTrue(texts.contains("Parking"));
        assertTrue(texts.contains("Check-in"));
        UserDriver.tap("More");
        // Comparing with a one-element list means Info must be the popup's only entry.
        assertEquals(List.of("Info"), UserDriver.topTexts());
    }

    @Test
    public void discountProgramRecoloursAndFirstRunAndWelcomeImageShowOnce() throws Exception {
        // The discount code makes the app fetch its program's colours, and the welcome image URL
        // points at a file on the test server.
        app.getSharedPreferences("fuelbook", 0).edit().putString("DiscountProgram", "ROAD100")
                .putString("WelcomeImageURL", server.baseUrl() + "images/welcome.png").commit();
        ActivityController<MainActivity> home = start();
        // The tint arrives only after a network answer, so the looper runs until the status bar
        // has changed.
        UserDriver.waitFor(() -> home.get().getWindow().getStatusBarColor() == Color.parseColor("#1F4E79"));
        assertEquals(Color.parseColor("#1F4E79"), home.get().getWindow().getStatusBarColor());
        // The program's cell colour is saved to preferences along with the status bar tint.
        assertEquals("#2F6DB5", app.getSharedPreferences("fuelbook", 0).getString("ColorCodeCells", null));
        assertEquals(app.getString(R.string.first_time_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The welcome image opens in its own window, so the windows are scanned for its layout
        // rather than looked up in the activity.
        UserDriver.waitFor(() -> UserDriver.windows().stream().anyMatch(w -> w.findViewById(R.id.welcome_image_layout) != null));
        UserDriver.windows().stream().filter(w -> w.findViewById(R.id.welcome_image_layout) != null).findFirst().get()
                .findViewById(R.id.welcome_image_layout).performClick();
        assertTrue(home.get().userHasSeenWelcomeImage());
    }

    /**
     * The coupon screen must be started for a result, and the tap must also record one hit on the
     * server.
     */
    @Test
    public void marketCouponTapRecordsTheHitAndOpensItsScreen() throws Exception {
        ActivityController<MainActivity> home = start();
        // Closes the dialog that start() waited for before the bar is used.
        UserDriver.tap("OK");
        UserDriver.tapAndWaitFor("Market", "Two hot dogs for $3");
        UserDriver.tap("Two hot dogs for $3");
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        // The screen is started with an options bundle, and the bundle must not be empty.
        assertFalse(started.options.isEmpty());
        Intent opened = started.intent;
        assertEquals(CouponInspectActivity.class.getName(), opened.getComponent().getClassName());
        // The coupon travels as a JSON string extra; its id is the key the server counts hits
        // under.
        long id = new org.json.JSONObject(opened.getStringExtra("coupon")).getLong("id");
        // The hit is recorded off the main thread, so the test waits for it; the exact count of 1
        // then catches a tap that records twice.
        UserDriver.waitFor(() -> server.couponHits(id) > 0);
        assertEquals(1, server.couponHits(id));
    }

    @Test
    public void aFirstFixAfterStartReachesTheSearchAndUpdatesEndWithTheScreen() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clears the last known location of each provider so the activity starts with no fix and
        // shows its GPS notice.
        for (String provider : manager.getAllProviders()) shadowOf(manager).setLastKnownLocation(provider, null);
        ActivityController<MainActivity> home = start();
        View gps = home.get().findViewById(R.id.tvGPS);
        assertEquals(View.VISIBLE, gps.getVisibility());
        home.pause().stop();
        // Once paused and stopped, no GPS listener other than AnnouncementHelper instances may
        // remain registered.
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .filter(listener -> !(listener instanceof AnnouncementHelper)).count());
        home.start().resume();
        // Lets the resumed screen register again before the fix is delivered, so the fix reaches
        // the new listener.
        UserDriver.settle();
        UserDriver.setDeviceLocation(app, 41.60, -93.61);
        // The notice hides only once the fix has reached the search.
        UserDriver.waitFor(() -> gps.getVisibility() == View.GONE);
        assertEquals(View.GONE, gps.getVisibility());
    }

    @Test
    public void couponLinkOpensTheCoupon() throws Exception {
        ActivityController<MainActivity> home = start();
        // Delivered to the running activity as a new intent; the c query parameter carries the
        // coupon id, 701 here, which must come back inside the started screen's JSON extra.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fuelbook.example/share?c=701")));
        // The coupon is fetched before its screen starts, so the test waits for the started
        // activity.
        UserDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponInspectActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("coupon").contains("\"id\":701"));
    }

    @Test
    public void parkingRowOpensItsParkingDetails() throws Exception {
        ActivityController<MainActivity> home = start();
        UserDriver.tap("More");
        UserDriver.tapAndWaitFor("Parking", "Junction Travel Plaza #102");
        UserDriver.tap("Junction Travel Plaza #102");
        // The row tap may leave a fragment transaction pending; running it now lets the holder
        // show the detail screen before the check.
        home.get().getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(home) instanceof ParkingDetailFragment);
    }

    @Test
    public void checkInRecordsOneCheckIn() throws Exception {
        start();
        UserDriver.tap("More");
        UserDriver.tapAndWaitFor("Check-in", "Check In Here");
        UserDriver.tapAndWaitFor("Check In Here", "Checked in at");
        // One tap on Check In Here must yield exactly one check-in on the server.
        assertEquals(1, server.checkins());
    }

    @Test
    public void serviceSearchFindsOnlyThePickedState() throws Exception {
        ActivityController<MainActivity> home = start();
        UserDriver.tap("Service");
        // The state is set directly on the shared controller, then a new search fragment replaces
        // the old one so it starts from that selection.
        FuelbookApp.getServiceSearchController().setSelectedState(new TMState("Illinois", "IL", StateController.StateType.US));
        home.get().replaceFragment(new SearchServiceLocationsFragment());
        UserDriver.tapAndWaitFor("Search", "Riverbend Travel Plaza #107");
        // No row text may hold ", IA ·", so any stop outside the picked state fails the test.
        assertTrue(UserDriver.texts().stream().noneMatch(t -> t.contains(", IA ·")));
    }

    @Test
    public void infoEntriesDialTheirPhoneOrWriteTheirEmail() throws Exception {
        start();
        UserDriver.tap("More");
        UserDriver.tapAndWaitFor("Info", "Roadside assistance");
        UserDriver.tap("Roadside assistance");
        // The phone entry starts an intent whose data is a tel: URI with that number.
        assertEquals(Uri.parse("tel:555-0190"), shadowOf(app).getNextStartedActivity().getData());
        UserDriver.tap("Permits desk");
        // The email entry puts its address first in the EXTRA_EMAIL array.
        assertEquals("permits@example.com", shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void knownCardStoresTheTruckerAndShowsItsSavingsUnknownCardStoresNothing() throws Exception {
        ActivityController<MainActivity> home = start();
        home.get().replaceFragment(new SavingsEnterCardFragment());
        ((EditText) home.get().findViewById(R.id.card_number)).setText("7083 0000 0000 0000");
        // The first number is one the server answers with no savings, so nothing may be stored.
        UserDriver.tapAndWaitFor("Track My Savings", "No savings were found");
        assertFalse(TMTruckerController.hasStoredTrucker(app));
        ((EditText) home.get().findViewById(R.id.card_number)).setText("7083001234567890");
        UserDriver.tap("Track My Savings");
        // The tap has no text to wait for, so the test polls the screen texts until a saved amount
        // appears.
        UserDriver.waitFor(() -> UserDriver.texts().stream().anyMatch(t -> t.contains("Saved: $")));
        assertTrue(shown(home) instanceof SavingsDetailFragment);
        assertTrue(UserDriver.texts().contains("Marta Kowalski"));
        assertTrue(UserDriver.texts().stream().anyMatch(t -> t.contains("Card ending 7890") && t.contains("Fuel purchases: 3")));
        // The stored trucker's id, 901, is the one the server returned for this card.
        assertEquals(901, TMTruckerController.getStoredTrucker(app).getId());
    }

    @Test
    public void cardFormSignsUpANewCardOrSaysItWasNotAccepted() throws Exception {
        ActivityController<MainActivity> home = start();
        home.get().replaceFragment(new SavingsFragment());
        ((EditText) home.get().findViewById(R.id.first_name)).setText("Ana");
        ((EditText) home.get().findViewById(R.id.last_name)).setText("Ruiz");
        ((EditText) home.get().findViewById(R.id.card_number)).setText("12");
        // A two-digit number is refused, and no trucker may be stored afterwards.
        UserDriver.tapAndWaitFor("Sign Up For Savings", "was not accepted");
        assertNull(TMTruckerController.getStoredTrucker(app));
        ((EditText) home.get().findViewById(R.id.card_number)).setText("7083005555666677");
        // An accepted number opens the savings summary at zero fuel purchases.
        UserDriver.tapAndWaitFor("Sign Up For Savings", "Fuel purchases: 0");
        assertTrue(UserDriver.texts().contains("Ana Ruiz"));
    }
}
