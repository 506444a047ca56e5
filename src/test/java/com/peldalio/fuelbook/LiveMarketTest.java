/*
 * Hosts the live market fragment in MarketTestSupport.Host. The host answers the fragment's
 * location request with the static fix set here and records coupon taps instead of opening a
 * screen. A local test server is started before each test, and the main looper is run until
 * network answers land. The first test checks which specials appear near the fix, their order, the
 * four feed items, and what a tap hands to the host. The second test binds one specials cell
 * twice. It checks that an image still loading for the first coupon does not land on the cell once
 * it is rebound to a coupon without an image.
 */
package com.peldalio.fuelbook;

import static com.peldalio.fuelbook.MarketTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.LiveMarketFeedAdapter;
import com.peldalio.fuelbook.adapters.SpecialsAdapter;
import com.peldalio.fuelbook.adapters.viewholder.SpecialsViewHolder;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveMarketTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = MarketTestSupport.startServer();
        // Host.requestLocation posts this static fix, so it must be in place before any activity
        // is built.
        MarketTestSupport.Host.fix = new Location("test");
        MarketTestSupport.Host.fix.setLatitude(41.66);   // Iowa City
        MarketTestSupport.Host.fix.setLongitude(-91.53);
    }

    @After
    public void stop() {
        server.stop();
    }


    @Test
    public void marketShowsSpecialsNearTheFixForTheCodeAndTheFeedAndHandsOnATap() throws Exception {
        // With the discount code stored before launch, the program's own coupon can join the
        // specials.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit()
                .putString("DiscountProgram", "ROAD100").commit();
        MarketTestSupport.Host host = Robolectric.buildActivity(MarketTestSupport.Host.class).setup().get();
        RecyclerView specials = host.findViewById(R.id.recycler_specials);
        RecyclerView feed = host.findViewById(R.id.recycler_feed);
        // Waits until the adapter is set, the controller holds a position and coupons, and at
        // least one special exists.
        waitFor(() -> specials.getAdapter() != null && FuelbookApp.getLiveMarketController().hasLatLong()
                && FuelbookApp.getLiveMarketController().getCoupons() != null && specials.getAdapter().getItemCount() > 0);

        SpecialsAdapter specialsAdapter = (SpecialsAdapter) specials.getAdapter();
        LiveMarketFeedAdapter feedAdapter = (LiveMarketFeedAdapter) feed.getAdapter();
        // nearest first within reach of Iowa City; the code's own coupon (705, Lafayette) is in,
        // Bowling Green's (706) is too far
        List<Long> shown = new ArrayList<>();
        // Each position is scrolled to and laid out before its holder is read, because a holder is
        // only found for a position that has been laid out; titles matching by index show the
        // adapter keeps the controller's order.
        for (int i = 0; i < specialsAdapter.getItemCount(); i++) {
            specials.scrollToPosition(i);
            MarketTestSupport.layOut(host);
            RecyclerView.ViewHolder holder = specials.findViewHolderForAdapterPosition(i);
            shown.add(FuelbookApp.getLiveMarketController().getCoupons().get(i).getId());
            assertEquals(FuelbookApp.getLiveMarketController().getCoupons().get(i).getName(),
                    ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        // Nearest first: 702, then 701.
        assertEquals(Long.valueOf(702), shown.get(0));
        assertEquals(Long.valueOf(701), shown.get(1));
        assertTrue(shown.contains(705L));
        assertTrue(!shown.contains(706L));
        assertEquals(View.VISIBLE, specials.getVisibility());
        // The feed holds exactly four items.
        assertEquals(4, feedAdapter.getItemCount());

        specials.scrollToPosition(0);
        MarketTestSupport.layOut(host);
        // A tap on the first cell must reach the host's showCouponInspectFragment with that coupon
        // and position 0.
        specials.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(702, host.tapped.getId());
        assertEquals(0, host.tappedPosition);
        // The first shared view's transition name ends with the cell's position, giving
        // special_image0 for position 0.
        assertEquals("special_image0", host.tappedViews.get(0).second);
        assertEquals("Food Special", ((TextView) specials.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.category)).getText().toString());

        // feed: the two buy items, then the two videos; a video cell names its views as the video screen does
        feed.scrollToPosition(3);
        MarketTestSupport.layOut(host);
        // Position 3 is the fourth feed item, which is the second video.
        RecyclerView.ViewHolder video = feed.findViewHolderForAdapterPosition(3);
        assertNotNull(video);
        assertEquals("Dash cam", ((TextView) video.itemView.findViewById(R.id.video_title)).getText().toString());
        assertEquals("$129", ((TextView) video.itemView.findViewById(R.id.price)).getText().toString());
        video.itemView.performClick();
        assertEquals(722, host.tapped.getId());
        // The second shared view is the video title, named video_title plus the position, 3.
        assertEquals("video_title3", ViewCompat.getTransitionName(host.tappedViews.get(1).first));
    }

    @Test
    public void aSpecialsCellBoundAgainToACouponWithoutAnImageKeepsItsPlaceholder() throws Exception {
        MarketTestSupport.Host host = Robolectric.buildActivity(MarketTestSupport.Host.class).setup().get();
        waitFor(() -> FuelbookApp.getLiveMarketController().getCoupons() != null && !FuelbookApp.getLiveMarketController().getCoupons().isEmpty());
        // Same exclusion strategies and UTC date adapter in both directions, so a coupon survives
        // the round trip through JSON.
        Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy()).registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        JsonObject json = gson.toJsonTree(FuelbookApp.getLiveMarketController().getCoupons().get(0)).getAsJsonObject();
        // The query suffix gives a URL that has not been loaded, so its image is still on the way
        // when the cell is rebound.
        json.addProperty("urlForImage", json.get("urlForImage").getAsString() + "?again"); // an image not loaded yet
        TMCoupon withImage = gson.fromJson(json, TMCoupon.class);
        json.remove("urlForImage");
        TMCoupon withoutImage = gson.fromJson(json, TMCoupon.class);
        RecyclerView specials = host.findViewById(R.id.recycler_specials);
        SpecialsViewHolder cell = new SpecialsViewHolder(LayoutInflater.from(host).inflate(R.layout.specials_cell, specials, false));
        // A second cell loads the same URL, so its drawable appearing shows the image has come
        // back.
        SpecialsViewHolder other = new SpecialsViewHolder(LayoutInflater.from(host).inflate(R.layout.specials_cell, specials, false));
        cell.toView(withImage);
        cell.toView(withoutImage); // bound again while the image is on its way
        other.toView(withImage);
        waitFor(() -> other.image.getDrawable() != null); // the image has arrived
        // The rebound cell must still hold its ColorDrawable placeholder rather than the late
        // image.
        assertTrue(cell.image.getDrawable() instanceof ColorDrawable);
    }
}
