/*
 * Boots the app inside Robolectric as a user would reach it, for manual runs steered by system
 * properties. It starts a StandInServer and points the WebServiceSettings base and directions URL
 * properties at it. It then installs PlayServicesPackages and gives UserDriver a device location,
 * all before the first activity is built. After launch it may deliver a VIEW link to the running
 * activity and tap each listed label through UserDriver. Finally it prints the visible texts and
 * renders the decor view to a PNG.
 */
package com.peldalio.fuelbook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.formasytems.fuelbook.WebServiceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import playhost.PlayServicesPackages;
import standin.StandInServer;

/**
 * Starts the app as its users do (not part of the test run; see the README): the stand-in server
 * on this machine, the device at -Dstart.lat/-Dstart.lon, the manifest's launcher activity (or
 * -Dstart.activity), then an optional link (-Dstart.link, as Android hands it to the running
 * screen) and taps on visible texts (-Dstart.tap=More,Info). Prints the texts on screen and
 * writes target/screen-<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 0 when start.port is absent or is not an integer.
        StandInServer server = StandInServer.start(Integer.getInteger("start.port", 0));
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl());
        System.setProperty(WebServiceSettings.DIRECTIONS_URL_PROPERTY, server.directionsUrl());
        PlayServicesPackages.install();
        Application app = RuntimeEnvironment.getApplication();
        // Double.parseDouble throws NumberFormatException on a malformed -Dstart.lat or
        // -Dstart.lon, before any activity starts.
        UserDriver.setDeviceLocation(app, Double.parseDouble(System.getProperty("start.lat", "41.59")),
                Double.parseDouble(System.getProperty("start.lon", "-93.62")));

        String name = System.getProperty("start.activity", "");
        // An empty start.activity uses the manifest's launcher intent. A name with no dot is
        // treated as a simple class name in com.peldalio.fuelbook, so "Foo" becomes
        // com.peldalio.fuelbook.Foo. A dotted name is used exactly as given.
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.contains(".") ? name : "com.peldalio.fuelbook." + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is on screen before anything below runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // A condition that never holds makes UserDriver.waitFor run its full 200 rounds of idle
        // plus 25 ms sleep, about five seconds. That gives answers from other threads time to land
        // on the main looper.
        UserDriver.waitFor(() -> false);

        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            // newIntent hands the link to the existing activity through onNewIntent instead of
            // starting a second one.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            UserDriver.waitFor(() -> false);
        }
        // When start.tap is unset, the split yields one empty string, which isBlank skips, so no
        // tap happens. "More, Info" taps "More" and then "Info", each label trimmed.
        for (String label : System.getProperty("start.tap", "").split(",")) {
            if (!label.isBlank()) {
                UserDriver.tap(label.trim());
                UserDriver.waitFor(() -> false);
            }
        }

        // Robolectric records the intents of activities asked to start rather than launching them,
        // so controller.get() below is still the first activity.
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("== started: " + started);
        }
        Activity activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : UserDriver.texts()) {
            System.out.println("  " + text.replace("\n", " | "));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w400dp-h800dp qualifier. The
        // white fill gives the capture an opaque background wherever the views draw nothing.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
        server.stop();
    }
}
