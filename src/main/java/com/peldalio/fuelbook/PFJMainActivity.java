/*
 * Hosts the main screen: five bottom-bar tabs swap full-screen fragments into one holder view, and
 * the activity passes location, ad and back-press events to whichever fragment is current. Partner
 * branding lives in the "fuelbook" shared preferences. On each resume CheckDiscountProgramTask
 * refreshes it in the background and calls recreate() when a stored value changes, after which
 * onCreate rereads the header colour to pick the theme and tints. Coupons, opened from a list or
 * from an http(s) deep link, start one of three inspect activities with the coupon as JSON and a
 * request code that onActivityResult later uses to restore the list element. The welcome image and
 * the first-time dialog are shown by background tasks.
 */
package com.peldalio.fuelbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.PFJOffersFragment;
import com.peldalio.fuelbook.fragment.PFJTruckCareFragment;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.peldalio.fuelbookshared.model.TMPartner;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationBar;
import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationButton;
import net.midario.thunderkhloud.KHCallback;
import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import timber.log.Timber;

/**
 * The activity is the fragments' navigation and location listener, so hosted fragments call back
 * into it to push screens, open coupons and request location.
 */
public class PFJMainActivity extends ServiceActivity implements KHBottomNavigationBar.onNavigationButtonClickedListener, IFragmentListener, ILocationAwareFragmentListener {
    /**
     * Action ids given to each navigation button in setNavBarState and received back as the action
     * in onButtonClicked, whose switch matches on them.
     */
    private static final int DIESEL = 400;
    private static final int NEWS = 401;
    private static final int TRUCK_CARE = 402;
    private static final int OFFERS = 404;
    private static final int INFO = 406;

    /**
     * Request codes chosen in showCouponInspectFragment from the coupon's shape: 430 when it has a
     * location, 432 when it has only a video, 431 otherwise. onActivityResult reacts to 430 and
     * 431.
     */
    private static final int COUPON_INSPECT = 430;
    private static final int COUPON_BUY_INSPECT = 431;
    private static final int COUPON_VIDEO_INSPECT = 432;

    /**
     * One value per tab, so a tap on the tab already shown can be recognised and ignored.
     */
    private enum FragmentDisplayState {diesel, news, truckCare, offers, info}

    /**
     * Starts at diesel because onCreate always places a FuelbookSearchFragment first, and a
     * recreate() resets both together.
     */
    private FragmentDisplayState fragmentDisplayState = FragmentDisplayState.diesel;

    private KHBottomNavigationBar navBar;

    /**
     * Index of the list element that opened the last inspect activity, kept until
     * onActivityResult. The value -1, as passed for a deep link, means there is no element to
     * restore.
     */
    private int couponPosition;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored header colour is what switches to the black theme. setTheme has to run before
        // setContentView so that the layout is inflated with that theme.
        SharedPreferences prefs = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (prefs.contains("ColorCodeHeader")) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.home_grid);

        navBar = (KHBottomNavigationBar) findViewById(R.id.nav_bar);
        // Unselected buttons are always gray; the selected tint is black under partner branding
        // and the app tint otherwise.
        navBar.setUnselectedTint(getResources().getColor(R.color.hint_gray));
        if (prefs.contains("ColorCodeHeader")) {
            navBar.setSelectedTint(getResources().getColor(R.color.black));
        } else {
            navBar.setSelectedTint(getResources().getColor(R.color.app_tint));
        }

        // Buttons are added before the listener is attached, and their action ids are what
        // onButtonClicked switches on.
        setNavBarState();
        navBar.setOnNavigationButtonClickedListener(this);

        // replace: after a recreate() the restored search screen gives way to the new one
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, new FuelbookSearchFragment())
                .commit();

        // Every push or pop of the back stack rebuilds the options menu so it matches the fragment
        // now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {

                    @Override
                    public void onBackStackChanged() {
                        invalidateOptionsMenu();
                    }
                }
        );

        // The header colour is applied to both the action bar and the status bar; onResume repeats
        // this on each return.
        if (prefs.contains("ColorCodeHeader")) {
            String colorCode = prefs.getString("ColorCodeHeader", null);
            if (colorCode != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorCode)));
                getWindow().setStatusBarColor(Color.parseColor(colorCode));
            }
        }

        // Hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The image is fetched only until the user has tapped it away. CheckDiscountProgramTask
        // resets that flag when the partner's image URL changes, so a new image is fetched again.
        if (!userHasSeenWelcomeImage()) {
            new DownloadImageTask().execute();

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents that carry a data URI are treated as deep links; any other intent passes
        // through with no effect.
        Uri data = intent.getData();
        if (data != null) {
            // A deep link carries the coupon id as a numeric query parameter "c"; a link with any
            // other value is ignored. The empty view list and position -1 give no scene transition
            // and no element to restore.
            if (data.getScheme().equals("http") || data.getScheme().equals("https")) {
                String couponId = data.getQueryParameter("c");
                // At most 18 digits keeps the value below Long.MAX_VALUE, which has 19 digits, so
                // parseLong cannot overflow. For example, 999999999999999999 parses, while a
                // 19-digit id is ignored.
                if (couponId != null && couponId.matches("\\d{1,18}")) {
                    long couponIdLong = Long.parseLong(couponId);

                    // Latitude and longitude are passed as null when no location has been
                    // retrieved yet. The inspect screen opens only after the server returns the
                    // coupon.
                    new TMOkHttpFactory(this, lastLocation != null ? lastLocation.getLatitude() : null, lastLocation != null ? lastLocation.getLongitude() : null, null)
                            .getCouponController().show(couponIdLong).enqueue(new KHCallback<TMCoupon>(this) {
                        @Override
                        protected void onSuccessfulResponse(TMCoupon coupon) {
                            showCouponInspectFragment(coupon, new ArrayList<Pair<View, String>>(), -1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Button order here is the left-to-right order on the bar, and each label is paired with the
     * action id the click listener receives.
     */
    private void setNavBarState() {
        navBar.addButton(R.drawable.vd_pfj_diesel, "Diesel", DIESEL);
        navBar.addButton(R.drawable.vd_pfj_news, "News", NEWS);
        navBar.addButton(R.drawable.vd_pfj_truck_care, "Truck Care", TRUCK_CARE);
        navBar.addButton(R.drawable.vd_pfj_offers, "Offers", OFFERS);
        navBar.addButton(R.drawable.vd_pfj_info, "Info", INFO);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any location selected on another screen is cleared each time this screen comes back.
        FuelbookApp.setSelectedLocation(null);

        SharedPreferences prefs = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);

        // A pending UI restart takes priority. The flag is removed with a synchronous commit
        // before recreate() so the next onResume does not restart again, and the colour and
        // background tasks wait for that next pass.
        if (prefs.contains("restartForUI")) {
            prefs.edit().remove("restartForUI").commit();
            Timber.w("recreating from on resume");
            recreate();
        } else {
            if (prefs.contains("ColorCodeHeader")) {
                String colorCode = prefs.getString("ColorCodeHeader", null);
                if (colorCode != null) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorCode)));
                    getWindow().setStatusBarColor(Color.parseColor(colorCode));
                }
            }

            // Both tasks run on every resume. CheckDiscountProgramTask may itself end in
            // recreate(), which brings the activity back through onCreate and onResume.
            new FirstTimeTask().execute();

            new CheckDiscountProgramTask().execute();
        }
    }

    private enum FirstTimeStatus {ERROR, NEW_USER, RETURNING_USER}

    /**
     * Decides off the main thread whether this is the first launch and marks it. Then, on the main
     * thread, it shows the non-cancelable welcome message for a new user only; RETURNING_USER and
     * ERROR show nothing.
     */
    private class FirstTimeTask extends AsyncTask<Void, Void, FirstTimeStatus> {

        @Override
        protected FirstTimeStatus doInBackground(Void... params) {
            FirstTimeStatus status;
            try {
                if (FuelbookApp.isFirstTimeUser(PFJMainActivity.this)) {
                    FuelbookApp.setFirstTimeUser(PFJMainActivity.this);
                    status = FirstTimeStatus.NEW_USER;
                } else {
                    status = FirstTimeStatus.RETURNING_USER;
                }
            } catch (Exception e) {
                // Any failure while reading or writing the first-time state is reported as ERROR
                // rather than as a new user, so no dialog appears.
                status = FirstTimeStatus.ERROR;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(FirstTimeStatus firstTime) {
            if (firstTime == FirstTimeStatus.NEW_USER) {

                AlertDialog.Builder dlg = new AlertDialog.Builder(PFJMainActivity.this);
                dlg.setTitle(R.string.first_time_title)
                        .setMessage(R.string.first_time_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                // Showing can fail when the activity has lost its window by the time the task
                // finishes; in that case the failure is only logged.
                try {
                    dlg.show();
                } catch (Exception e) {
                    Log.d(TAG, "crash with no window token showing welcome image: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Nothing is shown when the activity has no window or is finishing, as when the download ends
     * after the user has left.
     */
    private void displayWelcomeImage(Bitmap bitmap) {
        if (getWindow() != null && !isFinishing()) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent background leaves only the image visible around the layout.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.welcome_image_layout);
            // The dialog fills the screen, so the clickable layout covers the whole display.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            ImageView image = (ImageView) dialog.findViewById(R.id.welcome_image_view);
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            dialog.setCanceledOnTouchOutside(true);
            // Only a tap on the layout records the image as seen. A dialog closed any other way
            // leaves the flag unchanged, so the image is fetched again on a later onCreate.
            dialog.findViewById(R.id.welcome_image_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    updateUserHasSeenWelcomeImage(true);
                }
            });
            // Errors from show(), such as a lost window, are swallowed and the image is simply not
            // displayed.
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Downloads the bitmap at welcomeImageURL() on a background thread. bm stays null on any
     * error, and then nothing is displayed.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        URLConnection conn;
        URL url;
        Bitmap bm;
        Drawable drawable;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                url = new URL(welcomeImageURL());
                conn = url.openConnection();
                // try-with-resources closes the stream even when decoding fails. decodeStream
                // returns null for data that is not an image, which leaves bm null.
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "possible out of memory at welcome image fetch: " + e.getLocalizedMessage());
            }
            return null;
        }

        //  updating UI non thread safe so use postExecute
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread, where the dialog can be built.
            if (bm != null) {
                displayWelcomeImage(bm);
            }
        }
    }

    @Override
    public void onButtonClicked(int action, KHBottomNavigationButton buttonPressed) {
        // The action bar is hidden only on the News tab and shown for all others, even when the
        // tapped tab is already current.
        if (action != NEWS) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

        switch (action) {
            case DIESEL:
                // Each case changes content only if that tab is not already shown, and the new
                // fragment replaces the whole back stack. For example, tapping Offers twice builds
                // one PFJOffersFragment.
                if (fragmentDisplayState != FragmentDisplayState.diesel) {
                    fragmentDisplayState = FragmentDisplayState.diesel;
                    addFragmentCrossFadeRemoveBackStack(new FuelbookSearchFragment());
                }
                break;

            case NEWS:
                if (fragmentDisplayState != FragmentDisplayState.news) {
                    fragmentDisplayState = FragmentDisplayState.news;
                    addFragmentCrossFadeRemoveBackStack(new NewLiveMarketFragment());
                }
                break;

            case TRUCK_CARE:
                if (fragmentDisplayState != FragmentDisplayState.truckCare) {
                    fragmentDisplayState = FragmentDisplayState.truckCare;
                    addFragmentCrossFadeRemoveBackStack(new PFJTruckCareFragment());
                }
                break;

            case OFFERS:
                if (fragmentDisplayState != FragmentDisplayState.offers) {
                    fragmentDisplayState = FragmentDisplayState.offers;
                    addFragmentCrossFadeRemoveBackStack(new PFJOffersFragment());
                }
                break;

            case INFO:
                if (fragmentDisplayState != FragmentDisplayState.info) {
                    fragmentDisplayState = FragmentDisplayState.info;
                    addFragmentCrossFadeRemoveBackStack(new AboutFragment());
                }
                break;
        }

    }

    /**
     * Reaches the popup's private mPopup helper by reflection and calls its setForceShowIcon(true)
     * so menu items display their icons. The loop stops at the first match. Any failure, including
     * a missing field or method, is printed and leaves the menu unchanged.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both addFragment variants slide the fragment in and push it on the back stack; the
     * one-argument form always replaces the current fragment.
     */
    @Override
    public void addFragment(Fragment fragment, boolean replaceCurrent) {
        addFragmentSlide(fragment, replaceCurrent);
    }

    @Override
    public void addFragment(Fragment fragment) {
        addFragmentSlide(fragment, true);
    }

    /**
     * Unlike addFragment, this clears the back stack first, so back will not return to earlier
     * screens.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        addFragmentCrossFadeRemoveBackStack(fragment);
    }

    /**
     * Opens the inspect activity that fits the coupon, with an optional shared-element transition
     * from sharedViews and the list position needed on return.
     */
    @Override
    public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> sharedViews, int position) {
        new TMOkHttpFactory(this, lastLocation != null ? lastLocation.getLatitude() : null, lastLocation != null ? lastLocation.getLongitude() : null, null)
                .getCouponController().show(coupon.getId()).enqueue(new KHCallback<TMCoupon>(this) {
            @Override
            protected void onSuccessfulResponse(TMCoupon coupon) {
            }
        });

        Intent intent;

        // A location takes precedence over a video, so a coupon with both opens
        // CouponInspectActivity.
        if (coupon.getLocation() != null) {
            intent = new Intent(this, CouponInspectActivity.class);
        } else if (coupon.getVideo() != null) {
            intent = new Intent(this, CouponVideoInspectActivity.class);
        } else {
            intent = new Intent(this, CouponBuyInspectActivity.class);
        }
        // Stored before launch so onActivityResult can tell the list which element to restore.
        couponPosition = position;
        // Null when no transition applies, in which case the activity starts without animation
        // options.
        ActivityOptionsCompat activityOptionsCompat = makeSceneTransition(sharedViews);

        // the coupon is handed to the inspect activity as JSON
        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();
        // The coupon travels as a JSON string under "coupon", with dates written through the UTC
        // adapter, so the receiving activity needs compatible Gson settings to read it.
        intent.putExtra("coupon", gson.toJson(coupon));

        // The position is sent as a decimal string, so -1 becomes "-1".
        intent.putExtra("pos", Integer.toString(position));
        if (activityOptionsCompat != null) {
            // Both branches pick the same code from the same tests; they differ only in whether
            // the transition bundle is passed.
            int requestCode = COUPON_VIDEO_INSPECT;
            if (coupon.getLocation() != null) {
                requestCode = COUPON_INSPECT;
            } else if (coupon.getVideo() == null) {
                requestCode = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, requestCode, activityOptionsCompat.toBundle());
        } else {
            int requestCode = COUPON_VIDEO_INSPECT;
            if (coupon.getLocation() != null) {
                requestCode = COUPON_INSPECT;
            } else if (coupon.getVideo() == null) {
                requestCode = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Builds shared-element options for one to four list views. It adds the status and navigation
     * bar backgrounds under the window's standard transition names when those views exist. For
     * example, two views with both bars present give four pairs. An empty list, or more than four
     * views, returns null.
     */
    private ActivityOptionsCompat makeSceneTransition(ArrayList<Pair<View, String>> sharedViews) {
        ActivityOptionsCompat activityOptionsCompat = null;

        boolean hasStatusBar = false;
        boolean hasNavBar = false;
        // These background views are looked up by framework id; when the window lacks one, that
        // bar is left out of the transition.
        if (findViewById(android.R.id.statusBarBackground) != null) {
            hasStatusBar = true;
        }
        if (findViewById(android.R.id.navigationBarBackground) != null) {
            hasNavBar = true;
        }

        if (hasStatusBar && hasNavBar) {
            if (sharedViews.size() == 1) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), makeStatusBarPair(), makeNavBarPair());
            } else if (sharedViews.size() == 2) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), makeStatusBarPair(), makeNavBarPair());
            } else if (sharedViews.size() == 3) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2), makeStatusBarPair(), makeNavBarPair());
            } else if (sharedViews.size() == 4) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2), sharedViews.get(3), makeStatusBarPair(), makeNavBarPair());
            }
        } else if (hasStatusBar) {
            if (sharedViews.size() == 1) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), makeStatusBarPair());
            } else if (sharedViews.size() == 2) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), makeStatusBarPair());
            } else if (sharedViews.size() == 3) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2), makeStatusBarPair());
            } else if (sharedViews.size() == 4) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2), sharedViews.get(3), makeStatusBarPair());
            }
        } else {
            if (sharedViews.size() == 1) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0));
            } else if (sharedViews.size() == 2) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1));
            } else if (sharedViews.size() == 3) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2));
            } else if (sharedViews.size() == 4) {
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedViews.get(0), sharedViews.get(1), sharedViews.get(2), sharedViews.get(3));
            }
        }

        return activityOptionsCompat;
    }

    private Pair<View, String> makeStatusBarPair() {
        return new Pair<>(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
    }

    private Pair<View, String> makeNavBarPair() {
        return new Pair<>(findViewById(android.R.id.navigationBarBackground), Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coupon (430) and buy (431) results give the live-market list the position to re-alpha.
        // Video results (432) and other codes need no action here. The list must still be the
        // current fragment and the position must be non-negative.
        if (requestCode == COUPON_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (fragment instanceof NewLiveMarketFragment) {
                    if (couponPosition >= 0) {
                        ((NewLiveMarketFragment) fragment).reAlphaCouponElements(couponPosition);
                    }
                }
            }
        } else if (requestCode == COUPON_BUY_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (fragment instanceof NewLiveMarketFragment) {
                    if (couponPosition >= 0) {
                        ((NewLiveMarketFragment) fragment).reAlphaBuyElements(couponPosition);
                    }
                }
            }
        }
    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit, so back slides in the reverse
     * direction. With replaceCurrent false the fragment is added on top and the previous one stays
     * in the holder beneath it. commitAllowingStateLoss lets this run after state is saved, but
     * such a transaction is not restored.
     */
    private void addFragmentSlide(Fragment fragment, boolean replaceCurrent) {
        if (replaceCurrent) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right)
                    .addToBackStack(null)
                    .replace(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right)
                    .addToBackStack(null)
                    .add(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Pops every back stack entry at once, including the first. It then commits the new fragment
     * synchronously with commitNow so the fragment is in the holder when this returns. The
     * animation-disable flag is raised only for the pop and cleared before the fade-in.
     */
    private void addFragmentCrossFadeRemoveBackStack(Fragment fragment) {
        FuelbookApp.setDisableFragmentTransitionAnimations(true);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FuelbookApp.setDisableFragmentTransitionAnimations(false);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .replace(R.id.fragment_holder, fragment).commitNow();
    }

    @Override
    public void onBackPressed() {
        // The current fragment decides: default back handling runs only when activityBackPressed
        // returns true. When the holder's fragment does not implement IFBBaseFragment, back has no
        // effect.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            if (((IFBBaseFragment) fragment).activityBackPressed()) {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void requestLocation() {
        // Permission is checked first, then whether location services are on. With both, a cached
        // location is used or an update is started. Without permission, the rationale dialog is
        // shown when the platform asks for it, and otherwise the permission request itself.
        if (hasLocationPermissions()) {
            if (locationServicesAreEnabled()) {
                checkForCachedLocationOrUpdate();
            } else {
                showSettingsAlert();
            }
        } else {
            if (shouldShowLocationPermissionsRationale()) {
                alertRequireLocationPermissions();
            } else {
                requestLocationPermissions();
            }
        }
    }

    @Override
    public void onLocationRetrieved() {
        // The superclass runs first, and only then is lastLocation passed on to the current
        // fragment, if it accepts location updates.
        super.onLocationRetrieved();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).onLocationRetrieved(lastLocation);
        }
    }

    @Override
    public void locationRequestDenied() {
        // Only the fragment in the holder is told; fragments on the back stack beneath it are not.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).noLocationPermission();
        }
    }


    @Override
    public void hideAd() {
        // Each ad call first updates the activity's own state through the superclass, then the
        // current fragment when it shows ads.
        super.hideAd();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).hideAd();
        }
    }

    @Override
    public void updateAdView() {
        super.updateAdView();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).updateAdView();
        }
    }

    /**
     * Fetches the discount program and partner branding off the main thread and stores them in the
     * "fuelbook" preferences. It returns whether any branding value changed, so onPostExecute can
     * recreate the activity.
     */
    private class CheckDiscountProgramTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean shouldRecreateActivity = false;

            TMDiscountProgram discountProgram;
            // A null result leaves the stored live-market flag untouched.
            if ((discountProgram = TMWebService.getDiscountProgram(PFJMainActivity.this, FuelbookApplicationType.NORMAL)) != null) {
                try {
                    // The live market is shown when the program does not hide it. A failure here
                    // is only logged, and the partner check still runs.
                    getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putBoolean("showLiveMarket", !discountProgram.getHideMarket()).apply();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            TMPartner tmPartner;
            if ((tmPartner = TMWebService.getPartner(PFJMainActivity.this, FuelbookApplicationType.NORMAL)) != null) {
                SharedPreferences prefs = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);

                // Cell colour, header colour and logo URL each request a recreate when
                // checkNewAndOldEntriesForKey reports a change to its stored copy.
                shouldRecreateActivity = checkNewAndOldEntriesForKey(tmPartner.getColorCodeForCells(), "ColorCodeCells", prefs);

                if (shouldRecreateActivity || checkNewAndOldEntriesForKey(tmPartner.getColorCodeForHeader(), "ColorCodeHeader", prefs)) {
                    shouldRecreateActivity = true;
                }
                if (shouldRecreateActivity || checkNewAndOldEntriesForKey(tmPartner.getUrlForLogo(), "UrlPartnerLogo", prefs)) {
                    shouldRecreateActivity = true;
                }

                // welcome image code
                if (checkNewAndOldEntriesForKey(tmPartner.getUrlForWelcomeImage(), "WelcomeImageURL", prefs)) {
                    // This check has no short-circuit, so the stored URL and the seen flag are
                    // updated even when a recreate is already due.
                    shouldRecreateActivity = true;
                    // so the new welcome image will be shown to the user
                    updateUserHasSeenWelcomeImage(false);
                }

            }
            return shouldRecreateActivity;
        }

        // this returns true if the new value differs from the stored one; the stored value is updated.
        private boolean checkNewAndOldEntriesForKey(String newValue, String key, SharedPreferences prefs) {
            // Examples: stored "#112233" with new "#445566" stores the new value and returns true.
            // A null new value with a stored value removes the key and returns true. Both null, or
            // equal strings, return false with no write. The null-new case is tested first, so
            // current.equals is reached only when current is non-null.
            String current = prefs.getString(key, null);

            if (newValue == null && current != null) {
                prefs.edit().remove(key).apply();
                return true;
            } else if ((current == null && newValue != null) || (newValue != null && !current.equals(newValue))) {
                // put new value
                prefs.edit().putString(key, newValue).commit();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean recreateActivity) {
            // recreate() runs on the main thread and restarts through onCreate, which reads the
            // values just stored.
            if (recreateActivity) {
                recreate();
            }
        }
    }
}
