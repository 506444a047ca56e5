package com.peldalio.fuelbook;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.formasytems.fuelbook.WebServiceSettings;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The stand-in server, main-looper waits, and a host giving a fragment a fix and taking its coupon taps. */
final class MarketTestSupport {
    private MarketTestSupport() {
    }

    static StandInServer startServer() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // with a frame, so lists lay out
    }

    /**
     * Lays the screen out at its size. Robolectric's window here reports the app as not visible,
     * so lists changed after the first frame are not laid out by a traversal.
     */
    static void layOut(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** Stands where the home screens stand for the market tab: location and coupon-tap listener. */
    public static class Host extends FBBaseActivity implements IFragmentListener, ILocationAwareFragmentListener {
        static Location fix;
        Fragment fragment;
        TMCoupon tapped;
        ArrayList<Pair<View, String>> tappedViews;
        int tappedPosition = -2;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            replaceFragment(new com.peldalio.fuelbook.fragment.NewLiveMarketFragment());
        }

        @Override
        public void requestLocation() {
            new Handler(Looper.getMainLooper()).post(() -> ((IFBBaseFragment) fragment).onLocationRetrieved(fix));
        }

        @Override
        public void addFragment(Fragment f, boolean replaceCurrent) {
            replaceFragment(f);
        }

        @Override
        public void addFragment(Fragment f) {
            replaceFragment(f);
        }

        @Override
        public void replaceFragment(Fragment f) {
            fragment = f;
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
        }

        @Override
        public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> views, int position) {
            tapped = coupon;
            tappedViews = views;
            tappedPosition = position;
        }
    }
}
