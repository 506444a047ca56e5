/*
 * Robolectric tests of EnterCodeActivity's fuel code form against the server that
 * MarketTestSupport starts. They cover an accepted code and what it stores, an accepted code that
 * is still stored when the form is destroyed during the request, a rejected code, and clearing a
 * stored code. Outcomes are read from the latest alert dialog's title and from the "fuelbook"
 * preferences held in prefs.
 */
package com.peldalio.fuelbook;

import static com.peldalio.fuelbook.MarketTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** EnterCodeActivity's form against the stand-in's fuel-code check. */
@RunWith(RobolectricTestRunner.class)
public class FuelCodeTest {
    private StandInServer server;
    /**
     * Opens the same "fuelbook" file that the screen writes, so the assertions see its commits.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);

    @Before
    public void start() throws Exception {
        server = MarketTestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The check completes in the background, so this waits until a result alert exists.
     */
    private EnterCodeActivity submit(String code) throws InterruptedException {
        EnterCodeActivity screen = fillAndSubmit(Robolectric.buildActivity(EnterCodeActivity.class).setup().get(), code);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    /**
     * Fills all four rows through setResultText and submits from the mi_submit menu item, without
     * waiting.
     */
    private static EnterCodeActivity fillAndSubmit(EnterCodeActivity screen, String code) {
        ((SearchFilterRowEditText) screen.findViewById(R.id.row_first_name)).setResultText("Dana");
        ((SearchFilterRowEditText) screen.findViewById(R.id.row_last_name)).setResultText("Reyes");
        ((SearchFilterRowEditText) screen.findViewById(R.id.row_email)).setResultText("dana@example.com");
        ((SearchFilterRowEditText) screen.findViewById(R.id.row_code)).setResultText(code);
        shadowOf(screen).clickMenuItem(R.id.mi_submit);
        return screen;
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void acceptedCodeStoresProgramTokenColoursLogoAndWelcomeImage() throws Exception {
        // 4417 is accepted: the program, a tok- token, both colours, logo and welcome image URLs
        // built on the server's base URL, and the three flags must all be stored.
        submit("4417");
        assertEquals("Success!", dialogTitle());
        assertEquals("4417", prefs.getString("DiscountProgram", null));
        assertTrue(prefs.getString("DiscountToken", "").startsWith("tok-"));
        assertEquals("#8B1A1A", prefs.getString("ColorCodeHeader", null));
        assertEquals("#B03A3A", prefs.getString("ColorCodeCells", null));
        assertEquals(server.baseUrl() + "images/partner-logo.png", prefs.getString("UrlPartnerLogo", null));
        assertEquals(server.baseUrl() + "images/partner-welcome.png", prefs.getString("WelcomeImageURL", null));
        assertTrue(prefs.getBoolean("allowsServiceOption", false));
        assertTrue(prefs.getBoolean("showLiveMarket", false));
        assertTrue(prefs.getBoolean("restartForUI", false));
    }

    @Test
    public void anAcceptedCodeIsStoredWhenTheFormIsLeftDuringTheRequest() throws Exception {
        // The task's runnable is collected instead of run, so the request can be run by hand once
        // the screen is destroyed.
        java.util.List<Runnable> request = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(request::add); // the request starts once the form is gone
        try {
            ActivityController<EnterCodeActivity> screen = Robolectric.buildActivity(EnterCodeActivity.class).setup();
            fillAndSubmit(screen.get(), "4417");
            screen.pause().stop().destroy(); // the user leaves (back, or a rotation) while the code is checked
            // Runs the captured request on its own thread and joins it, so its writes finish
            // before the assertions.
            Thread worker = new Thread(() -> request.forEach(Runnable::run));
            worker.start();
            worker.join();
            waitFor(() -> true);
        } finally {
            // Restores the default executor even if a step fails, so later tests run their tasks
            // normally.
            ShadowPausedAsyncTask.reset();
        }
        assertEquals("4417", prefs.getString("DiscountProgram", null));
        assertTrue(prefs.getString("DiscountToken", "").startsWith("tok-"));
    }

    @Test
    public void badCodeShowsInvalidCodeAndStoresNothing() throws Exception {
        // ZZZZ is rejected: the alert must be titled Invalid Code and DiscountProgram must stay
        // absent.
        submit("ZZZZ");
        assertEquals("Invalid Code", dialogTitle());
        assertFalse(prefs.contains("DiscountProgram"));
    }

    @Test
    public void clearCodeRemovesTheProgramAndEmptiesTheForm() throws Exception {
        // A stored program and its details fill the form when the screen opens, so the first name
        // row shows the stored value.
        prefs.edit().putString("DiscountProgram", "BLUE25").putString("DiscountToken", "t").putString("DiscountFirst", "Dana")
                .putString("ColorCodeHeader", "#1F4E79").putString("WelcomeImageURL", "w").commit();
        EnterCodeActivity screen = Robolectric.buildActivity(EnterCodeActivity.class).setup().get();
        assertEquals("Dana", ((SearchFilterRowEditText) screen.findViewById(R.id.row_first_name)).getText());
        // Reset asks for confirmation. Confirming must remove the program, token, name, colour and
        // welcome image keys, set LiveMarketNeedsRefresh and empty the first name row.
        shadowOf(screen).clickMenuItem(R.id.mi_reset);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        for (String key : new String[]{"DiscountProgram", "DiscountToken", "DiscountFirst", "ColorCodeHeader", "WelcomeImageURL"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertTrue(prefs.getBoolean("LiveMarketNeedsRefresh", false));
        assertEquals("", ((SearchFilterRowEditText) screen.findViewById(R.id.row_first_name)).getText());
    }
}
