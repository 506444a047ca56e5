/*
 * Robolectric tests that read a coupon with a Gson built with a superclass exclusion strategy for
 * both reading and writing plus a UTC date adapter. They check the nested location, chain, video
 * and category values, send a coupon through toJson and back through fromJson, and read an
 * announcement through its JSON constructor. The gson field is rebuilt for each test instance and
 * keeps no state between calls.
 */
package com.peldalio.fuelbookshared.newmodel;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import com.peldalio.fuelbookshared.model.TMAnnouncement;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coupons as Retrofit and the coupon screens read and pass them: Gson with the UTC date adapter. */
@RunWith(RobolectricTestRunner.class)
public class TMCouponGsonTest {

    /**
     * timeExpires carries milliseconds and a Z. The location's price time is in 2020, old enough
     * to be coloured red, and the location has no user position until a test sets one.
     */
    private static final String COUPON = "{id:5, name:'Deal', itemPrice:2.5, timeExpires:'2030-01-02T03:04:05.000Z',"
            + " marketCategories:[{id:1, name:'Food'}], video:{stringURL:'v.mp4', stringURLForImagePreview:'p.png'},"
            + " location:{id:8, name:'Stop', latitude:40, longitude:-83, fuelRateForRetail:3.5,"
            + " chain:{stringURLForMapPinIcon:'pin.png'}, timeLastUpdatedForFuelRateForRetail:'2020-01-01T00:00:00Z'}}";

    /**
     * The exclusion strategy is registered for both reading and writing, and Date values go
     * through the UTC adapter. Because of this, a written coupon is expected to read back with the
     * same expiry instant.
     */
    private final Gson gson = new GsonBuilder()
            .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
            .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

    @Test
    public void couponJsonGivesLocationPriceAndCategories() {
        TMCoupon coupon = gson.fromJson(COUPON, TMCoupon.class);

        assertEquals("Food", coupon.getMarketCategories().get(0).getName());
        assertEquals("p.png", coupon.getVideo().getStringURLForImagePreview());
        TMLocation location = coupon.getLocation();
        assertEquals("pin.png", location.getChain().getURLForMapPin());
        assertEquals(3.5, location.getFuelPriceAmount(), 0);
        assertEquals(Color.rgb(255, 0, 0), location.getColorForDate());
        // With no user position set, the distance is expected to read N/A.
        assertEquals("N/A", location.distanceAsString());
        // This puts the user one degree of longitude east of the stop at 40, -83: about 69.1 × cos
        // 40° ≈ 52.93 miles, checked to within 0.01.
        location.setUserLatLnt(40.0, -82.0);
        assertEquals(52.93, location.distanceAsDouble(), 0.01);
    }

    @Test
    public void couponSurvivesTheIntentRoundTrip() {
        TMCoupon coupon = gson.fromJson(COUPON, TMCoupon.class);
        // The latitude is set before writing but expected to be null after reading back, so this
        // field does not survive the round trip while the expiry and location id do.
        coupon.setLatitude(40.0);

        TMCoupon back = gson.fromJson(gson.toJson(coupon), TMCoupon.class);

        assertEquals(coupon.getTimeExpires(), back.getTimeExpires());
        // 1893553445000 ms is 2030-01-02T03:04:05Z, the JSON text read as UTC.
        assertEquals(1893553445000L, back.getTimeExpires().getTime());
        assertEquals(8, back.getLocation().getId());
        assertEquals(null, back.getLatitude());
    }

    @Test
    public void announcementJsonGivesDatesAndBrowserFlag() throws Exception {
        TMAnnouncement announcement = new TMAnnouncement(new JSONObject("{id:4, style:'AD', opensToBrowser:true,"
                + " timeChanged:'2024-03-05T03:00:00Z', timeExpires:'2024-03-06T03:00:00Z'}"));

        // 1709607600000 ms is 2024-03-05T03:00:00Z. timeExpires falls one day later and is already
        // past, so isExpired must be true.
        assertEquals(1709607600000L, announcement.getDateChanged().getTime());
        assertEquals(true, announcement.doesOpenInBrowser());
        assertEquals(true, announcement.isExpired());
    }
}
