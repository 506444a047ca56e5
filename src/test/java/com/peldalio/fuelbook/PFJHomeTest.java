/*
 * Runs the PFJ flavour's launcher activity against a local HTTP test server whose address is set
 * in a system property before the test and cleared after it. The test walks one path through the
 * bar. It waits for the partner colours and logo URL to be saved, checks the data on News, Truck
 * Care, Offers and Info, and sends one service request. Finally it checks that a share link that
 * names no coupon opens nothing.
 */
package com.peldalio.fuelbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The PFJ flavour's home (run in its build: mvn test -Pflavour-pfj), driven through its bar against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PFJHomeTest {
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
    public void launcherOpensThePartnerColouredHomeWhoseTabsShowTheirData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserDriver.setDeviceLocation(app, 41.59, -93.62);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent must resolve to PFJMainActivity.
        assertEquals(PFJMainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<PFJMainActivity> home = Robolectric.buildActivity(PFJMainActivity.class, launch).setup();
        // Colours and the logo URL arrive over the network, so the looper runs until both the
        // status bar tint and the UrlPartnerLogo preference are in place.
        UserDriver.waitFor(() -> home.get().getWindow().getStatusBarColor() == Color.parseColor("#8B1A1A")
                && app.getSharedPreferences("fuelbook", 0).contains("UrlPartnerLogo"));
        assertEquals(Color.parseColor("#8B1A1A"), home.get().getWindow().getStatusBarColor());
        assertEquals("#B03A3A", app.getSharedPreferences("fuelbook", 0).getString("ColorCodeCells", null));
        // The welcome image URL comes from the partner data on the test server.
        assertEquals(server.baseUrl() + "images/partner-welcome.png", home.get().welcomeImageURL());

        UserDriver.tapAndWaitFor("News", "LED light kit");
        UserDriver.tapAndWaitFor("Truck Care", "Tire Repair");
        ((EditText) home.get().findViewById(R.id.phone)).setText("515-555-0142");
        UserDriver.tapAndWaitFor("Request Service", "Service requested");
        // The single Request Service tap must reach the server exactly once.
        assertEquals(1, server.goodyearRequests());

        UserDriver.tapAndWaitFor("Offers", "Free shower");
        RecyclerView offers = home.get().findViewById(R.id.recycler_offers);
        // The first offer row is clicked directly, and the coupon screen it starts must carry
        // coupon 701 as JSON.
        offers.getChildAt(0).performClick();
        UserDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponInspectActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("coupon").contains("\"id\":701"));

        UserDriver.tapAndWaitFor("Info", "Partner truck care");
        // This flavour's Info omits the permits entry that the default app shows.
        assertFalse(UserDriver.texts().contains("Permits desk"));

        // A share link whose c value is not a number must start no activity.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "share?c=news")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
