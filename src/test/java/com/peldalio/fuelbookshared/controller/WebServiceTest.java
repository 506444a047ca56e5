/*
 * Runs the app's fuel price searches, filter lists, fuel code signup, discount lookup, location
 * details, announcement and coupon hits, coupon fetches and live market loads against one
 * StandInServer started for the whole class. Each test reaches the server through the base URL
 * property that pointAtServer sets. Each also goes through TestWebContext, whose stored fuel code
 * steers which prices come back. Synchronous calls are asserted directly, and callback-based ones
 * are waited on with a CountDownLatch while the main looper is idled. The last test redirects the
 * property to a closed port to check how each entry point behaves when the connection fails.
 */
package com.peldalio.fuelbookshared.controller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.formasytems.fuelbook.WebServiceSettings;
import com.google.android.gms.maps.model.LatLng;
import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import net.midario.thunderkhloud.KHCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import standin.StandInServer;

/** The web-service jobs the screens use, through the app's own entry points, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private static final FuelbookApplicationType NORMAL = FuelbookApplicationType.NORMAL;
    private static StandInServer server;
    /**
     * A new TestWebContext per test instance, but the prefs it writes belong to the application.
     */
    private final TestWebContext context = new TestWebContext();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so later test classes do not inherit the address of a stopped server.
        System.clearProperty(WebServiceSettings.BASE_URL_PROPERTY);
    }

    @Before
    public void pointAtServer() {
        // Set before every test because serverDownGivesEmptyResultsAndErrors points the property
        // at a closed port. This restores it for the next test.
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
    }

    /**
     * Stores the code before searching because the context's getDiscountFuelCode reads it from the
     * prefs alongside the code passed in.
     */
    private ArrayList<TMPrice> quickSearch(String code, double lat, double lon) {
        context.withCode(code);
        return new FuelPriceSearchController().quickSearch(context, code, lat, lon, NORMAL);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
    }

    @Test
    public void quickSearchFindsTheLocationsAroundThePositionCheapestFirst() {
        // An empty code gives plain locations. Two far-apart positions check that the results
        // depend on the position.
        ArrayList<TMPrice> chicago = quickSearch("", 41.88, -87.63);
        ArrayList<TMPrice> nashville = quickSearch("", 36.16, -86.78);
        assertFalse(chicago.isEmpty());
        assertFalse(nashville.isEmpty());
        HashSet<Long> ids = new HashSet<>();
        for (int i = 0; i < chicago.size(); i++) {
            assertEquals(TMLocation.class, chicago.get(i).getClass());
            // Every result lies within 150 of the position, and the price never drops from one
            // entry to the next.
            assertTrue(chicago.get(i).distanceAsDouble() <= 150);
            if (i > 0) assertTrue(chicago.get(i - 1).getFuelPriceAmount() <= chicago.get(i).getFuelPriceAmount());
            ids.add(chicago.get(i).getId());
        }
        for (TMPrice p : nashville) {
            assertTrue(p.distanceAsDouble() <= 150);
            // No Chicago location appears around Nashville, so the results are not a fixed list.
            assertFalse(ids.contains(p.getId()));
        }
    }

    @Test
    public void quickSearchWithAValidCodeGivesTheProgramsPrices() {
        ArrayList<TMPrice> prices = quickSearch("ROAD100", 41.88, -87.63);
        assertFalse(prices.isEmpty());
        for (TMPrice p : prices) {
            // With ROAD100 each result is a TMFuelPrice tied to that program and never above its
            // location's retail price.
            assertEquals("Road Saver Fleet Program", ((TMFuelPrice) p).getDiscountProgram().getName());
            assertTrue(p.getFuelPriceAmount() <= ((TMFuelPrice) p).getLocation().getFuelPriceRetail());
        }
        // The code stays stored after a search that priced it.
        assertEquals("ROAD100", prefs().getString("DiscountProgram", null));
    }

    @Test
    public void aCodeTheServerDoesNotPriceIsDropped() {
        ArrayList<TMPrice> results = quickSearch("NOSUCHCODE", 41.88, -87.63);
        // An unpriced code falls back to plain locations, removes the stored code and sets
        // restartForUI.
        assertEquals(TMLocation.class, results.get(0).getClass());
        assertFalse(prefs().contains("DiscountProgram"));
        assertTrue(prefs().getBoolean("restartForUI", false));
    }

    @Test
    public void noStationsNearbyGivesAnEmptyListAndKeepsTheCode() {
        // At 47.6, -122.3 the list is empty, yet the code stays stored, so an empty result is not
        // treated like an unpriced code.
        assertTrue(quickSearch("ROAD100", 47.6, -122.3).isEmpty());
        assertEquals("ROAD100", prefs().getString("DiscountProgram", null));
    }

    @Test
    public void filterListsComeFromTheServer() {
        ArrayList<TMState> states = TMWebService.getStateController(context, NORMAL).getStates(StateController.StateType.US);
        // Six US states in strictly ascending name order, which also means no name repeats.
        assertEquals(6, states.size());
        for (int i = 1; i < states.size(); i++) assertTrue(states.get(i - 1).getName().compareTo(states.get(i).getName()) < 0);
        assertTrue(states.get(0).isUs());
        HighwayController highways = TMWebService.getHighwayController(context, NORMAL);
        // One controller gives interstates and US highways as separate lists.
        assertEquals(Arrays.asList("I 65", "I 80"), names(highways.getHighways(HighwayController.HighwayType.US_INTERSTATES)));
        assertEquals(Arrays.asList("US 31"), names(highways.getHighways(HighwayController.HighwayType.US_HIGHWAYS)));
        ArrayList<TMService> services = TMWebService.getServiceController(context, NORMAL).getAllServices();
        assertEquals(12, services.size());
        // Services follow their own compareTo, and equal neighbours are allowed.
        for (int i = 1; i < services.size(); i++) assertTrue(services.get(i - 1).compareTo(services.get(i)) <= 0);
        assertEquals(4, TMWebService.getAllChains(context, NORMAL).size());
    }

    private static List<String> names(ArrayList<TMHighway> highways) {
        List<String> names = new ArrayList<>();
        for (TMHighway h : highways) names.add(h.getName());
        return names;
    }

    @Test
    public void powerSearchHonoursStateChainAndServiceFilters() {
        TMState illinois = null;
        for (TMState s : TMWebService.getStateController(context, NORMAL).getStates(StateController.StateType.US)) {
            // illinois stays null if no state has the abbreviation IL.
            if (s.getAbbrevitation().equals("IL")) illinois = s;
        }
        TMChain chain = TMWebService.getAllChains(context, NORMAL).get(0);
        TMService showers = TMWebService.getServiceController(context, NORMAL).getAllServices().get(0);
        // After the empty code come the chain and state lists, a null, the service list, another
        // null and false. The second null sits in the slot where routeSearchKeepsToTheRoute passes
        // its route.
        ArrayList<TMPrice> results = new FuelPriceSearchController().powerSearch(context, 41.88, -87.63, NORMAL, "",
                new ArrayList<>(Arrays.asList(chain)), new ArrayList<>(Arrays.asList(illinois)), null,
                new ArrayList<>(Arrays.asList(showers)), null, false);
        assertFalse(results.isEmpty());
        for (TMPrice p : results) {
            TMLocation location = (TMLocation) p;
            assertEquals("IL", location.getState());
            assertEquals(chain.getId(), location.getChain().getId());
            // Each result meets all three filters at once.
            assertTrue(location.hasThisService(showers));
        }
    }

    @Test
    public void routeSearchKeepsToTheRoute() {
        List<LatLng> route = Arrays.asList(new LatLng(41.60, -93.61), new LatLng(41.56, -90.58));
        // With null latitude and longitude only the route guides the search. Both route points lie
        // in Iowa, so every result must be in IA.
        ArrayList<TMPrice> results = new FuelPriceSearchController().powerSearch(context, null, null, NORMAL, "",
                null, null, null, null, route, false);
        assertFalse(results.isEmpty());
        for (TMPrice p : results) assertEquals("IA", ((TMLocation) p).getState());
    }

    @Test
    public void fuelCodeSignupGivesATokenOrTheInvalidCodeError() {
        // A valid code yields a TOKEN and allowsServiceOption as the string "true", since the map
        // holds only strings.
        HashMap<String, String> ok = CodeSignupController.postSignupCodeFormToServer(context, "Ann", "Lee", "ann@example.com", "ROAD100");
        assertNotNull(ok.get("TOKEN"));
        assertEquals("true", ok.get("allowsServiceOption"));
        // An invalid code leaves out TOKEN and puts the server's message under ERROR.
        HashMap<String, String> bad = CodeSignupController.postSignupCodeFormToServer(context, "Ann", "Lee", "ann@example.com", "WRONG");
        assertFalse(bad.containsKey("TOKEN"));
        assertEquals("Invalid Code", bad.get("ERROR"));
    }

    @Test
    public void discountProgramFollowsTheStoredCode() {
        // withCode returns the context, so the lookup reads the code just stored. An empty code
        // gives null.
        assertEquals("Blue Mile Drivers Club", TMWebService.getDiscountProgram(context.withCode("BLUE25"), NORMAL).getName());
        assertNull(TMWebService.getDiscountProgram(context.withCode(""), NORMAL));
    }

    @Test
    public void locationDetailsAreFetchedRelativeToTheUser() {
        // The user's position comes with the id, and the distance is measured from there, with 1.0
        // of slack around 20.2.
        TMLocation location = new TMLocationController(101, 41.60, -93.61, NORMAL).getLocation(context);
        assertEquals("Valley Truck Stop #101", location.getName());
        assertEquals(20.2, location.distanceAsDouble(), 1.0);
    }

    @Test
    public void announcementsAreServedAndHitsRecorded() throws Exception {
        // The announcement must have a name. The two hits that follow return before the server has
        // necessarily counted them, so the test polls the counters.
        assertNotNull(new AnnouncementController(41.88, -87.63, NORMAL).getAnnouncement(context, null, 41.88, -87.63).getName());
        TMWebService.performAnnouncementHitWithClickType(context, "501", NORMAL, TMWebService.ClickType.url);
        TMWebService.performCouponHit(context, 701L);
        // Up to 500 rounds of 10 ms, about five seconds, until both counters move.
        for (int i = 0; i < 500 && (server.announcementHits(501) == 0 || server.couponHits(701) == 0); i++) Thread.sleep(10);
        // Exactly one hit each, so neither request was sent twice.
        assertEquals(1, server.announcementHits(501));
        assertEquals(1, server.couponHits(701));
    }

    /**
     * Records whether loading succeeded and counts down in both outcomes, so a failed load also
     * ends the wait.
     */
    private static class Listener implements LiveMarketController.LiveMarketControllerListener {
        final CountDownLatch done = new CountDownLatch(1);
        boolean loaded;
        @Override public void onSuccessfulLoad() { loaded = true; done.countDown(); }
        @Override public void onLoadFailed() { done.countDown(); }
    }

    /**
     * Idles the main looper between short waits because the callbacks are delivered there. After
     * at most 1000 rounds of 10 ms it fails if the latch has not reached zero.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            shadowOf(getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
    }

    @Test
    public void liveMarketSplitsNearbyCouponsFromShopping() throws Exception {
        Listener listener = new Listener();
        // Loading starts in the constructor, and the listener reports when it ends.
        LiveMarketController market = new LiveMarketController(context, 41.88, -87.63, listener, false);
        await(listener.done);
        assertTrue(listener.loaded);
        HashSet<Long> ids = new HashSet<>();
        for (TMCoupon c : market.getCoupons()) {
            assertNotNull(c.getLocation());
            ids.add(c.getId());
        }
        // Coupon 701 is nearby and kept. Shopping coupons are the ones with no location.
        assertTrue(ids.contains(701L));
        assertFalse(ids.contains(706L)); // over 300 miles from Chicago
        assertFalse(market.getShopping().isEmpty());
        for (TMCoupon c : market.getShopping()) assertNull(c.getLocation());
    }

    @Test
    public void couponLinkFetchesTheCouponAndReportsAnUnknownOne() throws Exception {
        final TMCoupon[] found = new TMCoupon[1];
        // One count per request. The first callback counts down only on success, so a failure
        // there makes await fail.
        final CountDownLatch done = new CountDownLatch(2);
        final boolean[] failed = new boolean[1];
        TMOkHttpFactory factory = new TMOkHttpFactory(context, null, null, null);
        factory.getCouponController().show(701).enqueue(new KHCallback<TMCoupon>(context) {
            @Override protected void onSuccessfulResponse(TMCoupon coupon) { found[0] = coupon; done.countDown(); }
        });
        factory.getCouponController().show(99999).enqueue(new KHCallback<TMCoupon>(context) {
            @Override protected void onSuccessfulResponse(TMCoupon coupon) { done.countDown(); }
            @Override public void onFailure(Call<TMCoupon> call, Throwable t) { failed[0] = true; done.countDown(); }
        });
        await(done);
        assertEquals("Free shower with 50 gallons", found[0].getName());
        // Coupon 99999 is unknown to the server and has to reach onFailure.
        assertTrue(failed[0]);
    }

    @Test
    public void serverDownGivesEmptyResultsAndErrors() throws Exception {
        int port;
        // Opens and closes a socket on a free port, so nothing is listening there when the
        // requests go out.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, "http://127.0.0.1:" + port + "/");
        // Each entry point turns the refused connection into an empty list, a null, an ERROR entry
        // or onLoadFailed rather than throwing.
        assertTrue(quickSearch("", 41.88, -87.63).isEmpty());
        assertNull(TMWebService.getDiscountProgram(context.withCode("ROAD100"), NORMAL));
        HashMap<String, String> signup = CodeSignupController.postSignupCodeFormToServer(context, "A", "B", "a@example.com", "ROAD100");
        assertFalse(signup.containsKey("TOKEN"));
        assertNotNull(signup.get("ERROR"));
        Listener listener = new Listener();
        new LiveMarketController(context, 41.88, -87.63, listener, false);
        await(listener.done);
        assertFalse(listener.loaded);
    }
}
