/*
 * Runs the QF flavour's launcher activity against a local HTTP test server whose address is set in
 * a system property before each test and cleared after it. The launch test goes through the
 * first-run dialog, the welcome image, the savings card lookup, a check-in and Info. It then
 * re-creates the activity to make sure only the search fragment comes back. The other tests cover
 * three things: the less-IFTA label of a reused fuelstop row, feedback on a details screen whose
 * fetch never returns, and a price sort that must survive a fuel-type change. home() builds the
 * activity and taps OK on the first-run dialog before returning it.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.FuelstopAdapter;
import com.peldalio.fuelbook.adapters.FuelstopRecyclerAdapter;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMPrice;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import java.util.List;

import standin.StandInServer;

/** The QF flavour's home (run in its build: mvn test -Pflavour-qf), driven through its bar against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QFHomeTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(WebServiceSettings.BASE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void launcherOpensTheQuickHomeWithFirstRunDialogWelcomeImageAndItsTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserDriver.setDeviceLocation(app, 41.59, -93.62);
        // The welcome image URL is stored before launch so the image window opens alongside the
        // first-run dialog.
        app.getSharedPreferences("fuelbook", 0).edit().putString("WelcomeImageURL", server.baseUrl() + "images/welcome.png").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(QFMainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<QFMainActivity> home = Robolectric.buildActivity(QFMainActivity.class, launch).setup();
        // Waits for both the dialog and the image window before either is checked.
        UserDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && UserDriver.windows().stream().anyMatch(w -> w.findViewById(R.id.welcome_image_layout) != null));
        assertEquals(app.getString(R.string.first_time_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        View welcome = UserDriver.windows().stream().filter(w -> w.findViewById(R.id.welcome_image_layout) != null).findFirst().get();
        welcome.findViewById(R.id.welcome_image_layout).performClick();
        // Tapping the image sets the seen flag, and tapping OK on the dialog leaves it false
        // again.
        assertTrue(home.get().userHasSeenWelcomeImage());
        UserDriver.tap(app.getString(R.string.OK));
        assertFalse(home.get().userHasSeenWelcomeImage());

        // This flavour's action bar title is empty.
        assertEquals("", home.get().getSupportActionBar().getTitle().toString());
        UserDriver.tapAndWaitFor("Cards", "Sign Up For Savings");
        UserDriver.tapAndWaitFor("I Already Have A Card", "Track My Savings");
        ((EditText) home.get().findViewById(R.id.card_number)).setText("7083001234567890");
        // The card lookup must show the trucker's savings before moving on to check-in.
        UserDriver.tapAndWaitFor("Track My Savings", "Marta Kowalski");
        UserDriver.tapAndWaitFor("Check-in", "Check In Here");
        UserDriver.tapAndWaitFor("Check In Here", "Checked in at");
        assertEquals(1, server.checkins());
        UserDriver.tapAndWaitFor("Info", "Permits desk");
        assertFalse(UserDriver.texts().contains("Partner truck care"));

        // Re-creating the activity must bring back a single fragment, the search screen in the
        // holder.
        home.recreate();
        home.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, home.get().getSupportFragmentManager().getFragments().size());
        assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof FuelbookSearchFragment);
    }

    @Test
    public void aFuelstopRowShowsLessIftaWhereItShowedItsFuelTypeSubtitle() throws Exception {
        ActivityController<QFMainActivity> home = Robolectric.buildActivity(QFMainActivity.class).setup();
        // org.json reads the unquoted keys and single-quoted strings in this literal.
        List<TMPrice> stops = List.of(new TMFuelPrice(new JSONObject("{id:1,bestPrice:3.2,bestPriceLessIFTA:2.9,timeLastUpdated:0,"
                + "discountProgram:{},location:{name:'Junction Travel Plaza',fuelRateForRetail:3.5,subtitleDiesel:'Cash or card'}}")));
        FuelstopAdapter adapter = new FuelstopAdapter(home.get(), false);
        adapter.setFuelstops(stops, TMFuelFilterType.DIESEL, false);
        FrameLayout list = new FrameLayout(home.get());
        View row = adapter.getView(0, null, list);
        assertEquals("Cash or card", ((TextView) row.findViewById(R.id.less_ifta_label)).getText().toString());
        // The same stops with the less-IFTA flag set, and the earlier row passed back for reuse,
        // so the label must be rewritten rather than kept from the first bind.
        adapter.setFuelstops(stops, TMFuelFilterType.DIESEL, true); // sorted by price less IFTA, the row reused
        adapter.getView(0, row, list);
        assertEquals(home.get().getString(R.string.fs_cell_less_ifta), ((TextView) row.findViewById(R.id.less_ifta_label)).getText().toString());
    }

    private QFMainActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A different fix from the launch test, used by both searches built on home().
        UserDriver.setDeviceLocation(app, 41.6, -92.4);
        QFMainActivity home = Robolectric.buildActivity(QFMainActivity.class).setup().get();
        UserDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        UserDriver.tap(app.getString(R.string.OK)); // the first-run dialog
        return home;
    }

    @Test
    public void feedbackOnDetailsStillLoadingOpensTheMailChooser() throws Exception {
        QFMainActivity home = home();
        // Tasks handed to this executor never run, so the details fetch never answers; the finally
        // block resets it so later tests run tasks again.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the details fetch has not come back
        try {
            // Opens the details screen for location 102 through addFragment, with all three flags
            // false.
            home.addFragment(FuelbookLocationDetailsFragment.newInstance(102, false, false, false)); // as a coupon's location card opens it
            UserDriver.waitFor(() -> UserDriver.texts().contains("Feedback"));
            UserDriver.tap("Feedback");
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        // Feedback must start a chooser even though the details never loaded.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void thePriceSortHoldsWhenTheFuelTypeChanges() throws Exception {
        QFMainActivity home = home();
        UserDriver.tap("Quick nearby search");
        // Waits until the quick search list has rows.
        UserDriver.waitFor(() -> rows(home) != null && !rows(home).isEmpty());
        assertTrue(home.findViewById(R.id.filter_group).isShown()); // the fuel-type buttons above the list
        // Diesel is picked and the list is sorted by price before switching to gas, so the sort
        // must carry over to the new fuel type.
        home.findViewById(R.id.filter_diesel).performClick();
        UserDriver.tap("Sort");
        UserDriver.tap("Price");
        home.findViewById(R.id.filter_gas).performClick();
        // The condition holds at once, so the call only gives the looper its run before the rows
        // are read.
        UserDriver.waitFor(() -> true);
        List<TMPrice> rows = rows(home);
        assertTrue(rows.size() > 1);
        // Each gas price must be no higher than the next one, so the rows are in ascending order.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getFuelPriceAmountForFuelType(TMFuelFilterType.GAS) <= rows.get(i).getFuelPriceAmountForFuelType(TMFuelFilterType.GAS));
        }
    }

    private static List<TMPrice> rows(QFMainActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Null when the list view is not on screen yet, which the wait above treats as not ready.
        return list == null ? null : ((FuelstopRecyclerAdapter) list.getAdapter()).getFuelstops();
    }
}
