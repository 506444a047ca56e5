/*
 * Robolectric tests of the coupon screens. Before each test, a LiveMarketController loads coupons
 * and shopping items for a fixed position from the server that MarketTestSupport starts. open()
 * then starts a screen with one of those items, picked by id, as Gson JSON under "coupon" and with
 * its list position as text under "pos". Each test checks what the screen shows and the intents
 * that its buttons start.
 */
package com.peldalio.fuelbook;

import static com.peldalio.fuelbook.MarketTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Date;

import standin.StandInServer;

/** Each coupon kind from the stand-in opens its screen with the extras the home screens put. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest {
    private StandInServer server;
    private final ArrayList<TMCoupon> coupons = new ArrayList<>();

    @Before
    public void loadCoupons() throws Exception {
        // Started before the controller is built, so the load below has a server to answer it;
        // stop() shuts it down after each test.
        server = MarketTestSupport.startServer();
        final boolean[] loaded = {false};
        // One-element arrays let the anonymous listener reach the controller and set the flag,
        // since Java inner classes may only capture effectively final locals.
        final LiveMarketController[] controller = new LiveMarketController[1];
        controller[0] = new LiveMarketController(RuntimeEnvironment.getApplication(), 41.66, -91.53, new LiveMarketController.LiveMarketControllerListener() {
            @Override
            public void onSuccessfulLoad() {
                // Coupons and shopping items share one list, so open() finds an id of either kind.
                coupons.addAll(controller[0].getCoupons());
                coupons.addAll(controller[0].getShopping());
                loaded[0] = true;
            }

            @Override
            public void onLoadFailed() {
            }
        }, false);
        waitFor(() -> loaded[0]);
    }

    @After
    public void stop() {
        server.stop();
    }

    private <T extends AppCompatActivity> T open(Class<T> screen, long id, int pos) {
        // Lenient Gson with SuperClassExclusionStrategy in both directions and GsonUTCDateAdapter
        // for dates, used to write the coupon into the "coupon" extra.
        Gson gson = new GsonBuilder().setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        for (TMCoupon c : coupons) {
            if (c.getId() == id) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                        .putExtra("coupon", gson.toJson(c)).putExtra("pos", Integer.toString(pos));
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        // An id missing from the loaded items fails the test instead of opening an empty screen.
        throw new AssertionError("no coupon " + id);
    }

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void specialShowsItsCouponAndItsLocationCardOpensTheDetails() throws Exception {
        CouponInspectActivity screen = open(CouponInspectActivity.class, 702, 0);
        waitFor(() -> true);
        assertEquals("Two hot dogs for $3", text(screen, R.id.title));
        // Only the shape of the expiry date is checked: a three-letter month, a one- or two-digit
        // day and a four-digit year.
        assertTrue(text(screen, R.id.coupon_expires).matches("Expires: \\w{3} \\d{1,2}, \\d{4}"));
        // The transition name is expected as special_image followed by the pos given, 0 here.
        assertEquals("special_image0", screen.findViewById(R.id.special_image).getTransitionName());
        assertEquals("Summit Travel Plaza #104", text(screen, R.id.name));

        // Tapping the location card must put a FuelbookLocationDetailsFragment in the content
        // container; executePendingTransactions applies that transaction before the lookup.
        screen.findViewById(R.id.info_window).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FuelbookLocationDetailsFragment);
    }

    @Test
    public void buyShowsPriceOpensItsUrlAndSharesItsLink() {
        CouponBuyInspectActivity screen = open(CouponBuyInspectActivity.class, 711, 1);
        assertEquals("$39", text(screen, R.id.cost));
        assertEquals("SALE", text(screen, R.id.tag));
        Button action = screen.findViewById(R.id.action_button);
        assertEquals("Buy now", action.getText().toString());
        action.performClick();
        // The action button must start a view intent on the item's URL.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/shop/led-kit", browser.getDataString());

        // Share must start a chooser that wraps an ACTION_SEND intent, whose text starts with the
        // server's base URL followed by ?c= and the coupon id, 711.
        shadowOf(screen).clickMenuItem(R.id.mi_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Cab LED light kit", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.baseUrl() + "?c=711"));
    }

    @Test
    public void videoPlaysTheDownloadedFileLoopedAndTheButtonStepsTheVolume() throws Exception {
        CouponVideoInspectActivity screen = open(CouponVideoInspectActivity.class, 722, 3);
        VideoView video = screen.findViewById(R.id.video_holder);
        // The test waits until the VideoView has a URI, then checks that it names an .mp4 file.
        waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertTrue(shadowOf(video).getVideoURIString(), shadowOf(video).getVideoURIString().endsWith(".mp4"));
        assertEquals("$129", text(screen, R.id.cost));

        // The prepared callback is fired by hand with a fresh MediaPlayer, which the screen must
        // set to loop at volume 0.7.
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        assertEquals(0.7f, shadowPlayer.getLeftVolume(), 1e-6);
        ImageButton volume = screen.findViewById(R.id.volume_button);
        // Each tap steps the volume: 0.7 goes to 1.0 and shows icon_volume_3, then 1.0 goes to
        // 0.0.
        volume.performClick();
        assertEquals(1.0f, shadowPlayer.getLeftVolume(), 1e-6);
        assertEquals(R.drawable.icon_volume_3, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(0.0f, shadowPlayer.getLeftVolume(), 1e-6);

        // Coupon 702 opened in the video screen must show Hot dog deal as its title, unlike the
        // inspect screen above.
        assertEquals("Hot dog deal", text(open(CouponVideoInspectActivity.class, 702, 0), R.id.title));
    }
}
