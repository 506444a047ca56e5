package com.peldalio.fuelbook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's windows as a user does: a device fix, taps on visible texts, the texts shown. */
final class UserDriver {
    private UserDriver() {
    }

    /** The device's fix: location permission granted, GPS on, the fix given to the LocationManager (the Play services host stand-in serves it). */
    static void setDeviceLocation(Application app, double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    /** Taps a text, then waits until some text on screen contains the expected one. */
    static void tapAndWaitFor(String label, String text) throws InterruptedException {
        tap(label);
        waitFor(() -> texts().stream().anyMatch(t -> t.contains(text)));
    }

    /** Idles the main looper until the condition holds or about five seconds pass (answers come from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run what the tap started, frames included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The windows on screen, top last: the activity, then dialogs and popups. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            for (View v : (List<View>) views.get(instance)) {
                if (v.isShown()) shown.add(v);
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the topmost visible text equal to label: a list row is picked, anything else clicked. */
    static void tap(String label) {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            TextView text = find(windows.get(w), label);
            if (text == null) continue;
            View child = text;
            for (ViewParent p = text.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
                if (p instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) p;
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    settle();
                    return;
                }
            }
            for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("nothing on screen reads \"" + label + "\"");
    }

    private static TextView find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every visible non-empty text of every window, in screen order. */
    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) collect(w, out);
        return out;
    }

    /** The texts of the topmost window (a dialog or popup when one is up). */
    static List<String> topTexts() {
        List<String> out = new ArrayList<>();
        List<View> windows = windows();
        collect(windows.get(windows.size() - 1), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
