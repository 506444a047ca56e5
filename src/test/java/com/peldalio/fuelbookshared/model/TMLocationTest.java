/*
 * Robolectric tests that build location, coupon, price, service and category models from JSON text
 * and check what the app reads back from them. The checks cover distance strings, chain and coupon
 * parsing, parking status, sort orders, set equality, price colours, date strings and sort-type
 * labels. Two helpers keep the tests short: iso writes an instant as UTC timestamp text for the
 * JSON, and location builds a model without a user position. The tests share no state, but the
 * date test reads the clock, so its relative ages are measured from the moment it runs.
 */
package com.peldalio.fuelbookshared.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.gson.Gson;
import com.peldalio.fuelbookshared.newmodel.TMMarketCategory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web service's location JSON read through the org.json models. */
@RunWith(RobolectricTestRunner.class)
public class TMLocationTest {

    /**
     * Milliseconds in one minute, used to place parking updates 25 and 180 minutes before now.
     */
    private static final long MINUTE = 60_000L;

    private static String iso(long millis) {
        // The result keeps milliseconds and ends in a literal Z; for example, 0 gives
        // 1970-01-01T00:00:00.000Z. Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The zone must be UTC so that the literal Z is true whatever zone the test machine uses.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    private static TMLocation location(String json) throws Exception {
        return new TMLocation(new JSONObject(json));
    }

    @Test
    public void locationJsonGivesChainCouponsParkingAndDistance() throws Exception {
        // The user stands at 40, -82, one degree of longitude east of the stop at 40, -83. At that
        // latitude this is about 69.1 mi × cos 40° (0.766) ≈ 52.9 mi. The bare 5 in currentCoupons
        // is not an object, and only the one coupon object is expected back.
        TMLocation location = new TMLocation(new JSONObject("{id:7, name:'Stop', latitude:40.0, longitude:-83.0,"
                + " chain:{id:3, name:'Pilot', stringURLForMapPinIcon:'pin.png'}, parkingStatus:2,"
                + " currentCoupons:[{id:9, marketCategories:[{id:1, name:'Food'}]}, 5]}"), 40.0, -82.0);

        assertEquals("52.9 mi", location.distanceAsString());
        assertEquals(3, location.getChain().getId());
        assertEquals("Pilot", location.getChain().toString());
        assertEquals("pin.png", location.getChain().getURLForMapPin());
        List<TMCoupon> coupons = location.getCoupons();
        assertEquals(1, coupons.size());
        assertEquals("Food", coupons.get(0).getMarketCategories().get(0).getName());
        // A parkingStatus of 2 is expected to read as FULL. A location with no parkingStatus gives
        // UNKNOWN, and without a user position its distance reads N/A.
        assertEquals(TMParkingStatus.FULL, location.getTMParkingStatus());
        assertEquals(TMParkingStatus.UNKNOWN, location("{id:8}").getTMParkingStatus());
        assertEquals("N/A", location("{id:8}").distanceAsString());
    }

    @Test
    public void sortsByPriceThenDistanceAndPutsMissingLessIftaLast() throws Exception {
        // cheapFar and cheapNear share the retail price 3.1, so the retail sort must break the tie
        // by distance from the user at 40, -83. cheapNear sits on the user and cheapFar is one
        // degree north. cheapNear has no less-IFTA price.
        TMLocation cheapFar = new TMLocation(new JSONObject("{id:1, fuelRateForRetail:3.1, fuelRateForRetailLessIFTA:2.9,"
                + " latitude:41, longitude:-83}"), 40, -83);
        TMLocation cheapNear = new TMLocation(new JSONObject("{id:2, fuelRateForRetail:3.1, latitude:40, longitude:-83}"), 40, -83);
        TMLocation dear = new TMLocation(new JSONObject("{id:3, fuelRateForRetail:3.5, fuelRateForRetailLessIFTA:3.2,"
                + " latitude:40, longitude:-83}"), 40, -83);
        List<TMPrice> prices = new ArrayList<>(Arrays.asList(dear, cheapFar, cheapNear));

        Collections.sort(prices, TMPrice.FUEL_RATE_SORT);
        assertEquals(Arrays.asList(cheapNear, cheapFar, dear), prices);
        // The expected less-IFTA order is 2.9, then 3.2, then cheapNear, which has no such price,
        // last.
        Collections.sort(prices, TMPrice.LESS_IFTA_SORT);
        assertEquals(Arrays.asList(cheapFar, dear, cheapNear), prices);
        // Only the last place is checked for the diesel comparator: it must be dear, which is
        // highest in both retail and less-IFTA price.
        Collections.sort(prices, TMPrice.QF_COMPARATOR_FOR_PRICE(TMFuelFilterType.DIESEL));
        assertEquals(dear, prices.get(2));
    }

    @Test
    public void sortsKeepTheirContractAndEqualModelsHashAlike() throws Exception {
        // Gson builds the newmodel coupons here, while the JSON constructor builds the older model
        // ones. Both distance sorts must give 0 for two coupons whose locations carry no position.
        // The newmodel sort must give -1 when only the second coupon lacks a location, which puts
        // coupons without a location after those with one.
        Gson gson = new Gson();
        Class<com.peldalio.fuelbookshared.newmodel.TMCoupon> coupon = com.peldalio.fuelbookshared.newmodel.TMCoupon.class;
        Comparator<com.peldalio.fuelbookshared.newmodel.TMCoupon> byDistance = com.peldalio.fuelbookshared.newmodel.TMCoupon.DISTANCE_SORT;
        assertEquals(0, byDistance.compare(gson.fromJson("{location:{id:8}}", coupon), gson.fromJson("{location:{id:9}}", coupon)));
        assertEquals(-1, byDistance.compare(gson.fromJson("{location:{id:8}}", coupon), gson.fromJson("{}", coupon)));
        assertEquals(0, TMCoupon.DISTANCE_SORT.compare(new TMCoupon(new JSONObject("{location:{id:8}}")),
                new TMCoupon(new JSONObject("{location:{id:9}}"))));
        // Two locations with no less-IFTA price compare as equal, so a stable sort such as
        // Collections.sort leaves their order unchanged.
        assertEquals(0, TMPrice.LESS_IFTA_SORT.compare(location("{id:1}"), location("{id:2}")));

        // Equality is expected to depend on the id alone: two locations with id 4 but different
        // names make one set entry. Services whose display names differ only in case, and whose
        // sort orders differ, must also collapse to one entry.
        assertEquals(1, new HashSet<>(Arrays.asList(location("{id:4}"), location("{id:4, name:'Again'}"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new TMService(new JSONObject("{displayName:'Showers', sortOrder:1}")),
                new TMService(new JSONObject("{displayName:'showers', sortOrder:2}")))).size());
        TMMarketCategory food = new TMMarketCategory();
        TMMarketCategory sameFood = new TMMarketCategory();
        food.setId(3);
        sameFood.setId(3);
        // Two categories built separately with the same id must also hash and compare as one.
        assertEquals(1, new HashSet<>(Arrays.asList(food, sameFood)).size());
    }

    @Test
    public void fuelPriceRowGivesTheDiscountedDieselPrice() throws Exception {
        // bestPrice 3.2 is below the location's retail price of 3.5, and the row's diesel price is
        // expected to be bestPrice.
        assertEquals(3.2, new TMFuelPrice(new JSONObject("{bestPrice:3.2, location:{fuelRateForRetail:3.5}}")).getFuelPriceDiesel(), 0);
    }

    @Test
    public void dateRulesColourParkingAgeAndServicesDate() throws Exception {
        // today's price time is now and old's is a fixed past instant. The parking ages are 25 and
        // 180 minutes, expected back as 25 mins ago and 3 hours ago.
        long now = System.currentTimeMillis();
        TMLocation today = location("{timeLastUpdatedForFuelRateForRetail:'" + iso(now) + "',"
                + " timeParkingStatusUpdated:'" + iso(now - 25 * MINUTE) + "'}");
        TMLocation old = location("{timeLastUpdatedForFuelRateForRetail:'2024-03-05T03:00:00Z',"
                + " timeParkingStatusUpdated:'" + iso(now - 180 * MINUTE) + "', timeServicesLastUpdated:'2024-03-05T03:00:00Z'}");

        // A price updated now is expected in black, and one from long ago in red.
        assertEquals(Color.rgb(0, 0, 0), today.getColorForDate());
        assertEquals(Color.rgb(255, 0, 0), old.getColorForDate());
        // 03:00 UTC is still the 4th in New York
        assertEquals("Mar 4, 2024", old.getStringDateForLastFuelPriceUpdate());
        // The services date uses the same day shift, written as month-day-two-digit-year with no
        // leading zero on the month: 3-04-24.
        assertEquals("3-04-24", old.getLastUpdateForServices());
        assertEquals("25 mins ago", today.getParkingDateFormattedString());
        assertEquals("3 hours ago", old.getParkingDateFormattedString());
        // A location with no parking time falls back to the NEVER_UPDATED_OR_OLD text.
        assertEquals(TMLocation.NEVER_UPDATED_OR_OLD, location("{}").getParkingDateFormattedString());
    }

    @Test
    public void sortTypeLabelsFollowOrdinals() {
        // The labels come from app resources, so the test needs Robolectric's application. The
        // list is indexed by enum ordinal, and TMWLSortType must line up with TMSortType at
        // DISTANCE for the same labels to serve both.
        ArrayList<String> labels = TMSortType.getArrayList(RuntimeEnvironment.getApplication().getResources());
        assertEquals("Distance", labels.get(TMSortType.DISTANCE.ordinal()));
        assertEquals("Less IFTA", labels.get(TMSortType.IFTA.ordinal()));
        assertEquals(TMSortType.DISTANCE.ordinal(), TMWLSortType.DISTANCE.ordinal());
    }
}
