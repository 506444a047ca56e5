/*
 * Hosts the app's main screen: a bottom navigation bar whose buttons swap top-level fragments into
 * the fragment_holder container, and which passes back presses, location results and ad updates on
 * to whichever fragment is showing. Which buttons appear depends on the allowsServiceOption and
 * showLiveMarket values in the "fuelbook" shared preferences, and onResume rebuilds the bar or
 * recreates the activity when those values or the header colour have changed. Three AsyncTasks
 * started from onResume run a first-time check, fetch a welcome image, and pull the discount
 * program, whose settings are written back into the same preferences and can trigger recreate().
 * Coupons, from a fragment callback or from an http(s) link with a numeric "c" parameter, are
 * serialized to JSON and opened in one of three inspect activities, and their results are handled
 * in onActivityResult using the couponPosition saved just before launch.
 */
package com.peldalio.fuelbook;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbook.fragment.CheckInFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.ParkingStartFragment;
import com.peldalio.fuelbook.fragment.SavingsDetailFragment;
import com.peldalio.fuelbook.fragment.SavingsEnterCardFragment;
import com.peldalio.fuelbook.fragment.SavingsFragment;
import com.peldalio.fuelbook.fragment.SearchServiceLocationsFragment;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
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

public class MainActivity extends ServiceActivity implements KHBottomNavigationBar.onNavigationButtonClickedListener,
        IFragmentListener, ILocationAwareFragmentListener {
    /**
     * Navigation button ids, 400 to 407. The same values are passed to navBar.addButton, checked
     * by hasButtonWithId in onResume, and matched in the onButtonClicked switch, so each id must
     * stay unique across all three.
     */
    private final static int DIESEL = 400;
    private final static int LIVE_MARKET = 401;
    private final static int SERVICE = 402;
    private final static int SAVINGS = 404;
    private final static int MORE = 405;
    private final static int PARKING = 406;
    private final static int CHECK_IN = 407;

    /**
     * Request codes for the three coupon inspect activities. Only COUPON_INSPECT and
     * COUPON_BUY_INSPECT get any handling in onActivityResult.
     */
    private final static int COUPON_INSPECT = 430;
    private final static int COUPON_BUY_INSPECT = 431;
    private final static int COUPON_VIDEO_INSPECT = 432;

    private KHBottomNavigationBar navBar;
    /**
     * Starts as diesel because onCreate puts FuelbookSearchFragment in the holder. Tapping Diesel
     * first therefore does nothing instead of rebuilding the same screen.
     */
    private FragmentDisplayState fragmentDisplayState = FragmentDisplayState.diesel;
    /**
     * List position of the coupon last opened by showCouponInspectFragment. A value of -1, as used
     * for coupons that arrive by link, makes onActivityResult skip the re-alpha calls.
     */
    private int couponPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //use the themed activity when a custom header color is set
        SharedPreferences prefs = getSharedPreferences("fuelbook", MODE_PRIVATE);
        // setTheme must run before setContentView inflates the layout, so the custom-header check
        // is made here and then repeated below for the nav tint once navBar exists. Both
        // conditions need useDefaultColors false and a non-empty ColorCodeHeader.
        if (!prefs.getBoolean("useDefaultColors", true) && prefs.contains("ColorCodeHeader") && !prefs.getString("ColorCodeHeader", null).isEmpty()) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.home_grid);

        navBar = (KHBottomNavigationBar) findViewById(R.id.nav_bar);
        // Unselected buttons always use hint_gray. The selected tint is black under the custom
        // theme and app_tint otherwise.
        navBar.setUnselectedTint(getResources().getColor(R.color.hint_gray));

        if (!prefs.getBoolean("useDefaultColors", true) && prefs.contains("ColorCodeHeader") && !prefs.getString("ColorCodeHeader", null).isEmpty()) {
            navBar.setSelectedTint(getResources().getColor(R.color.black));
        } else {
            navBar.setSelectedTint(getResources().getColor(R.color.app_tint));
        }

        // Both preferences default to true, so a fresh install gets the Diesel, Market, Service
        // and More layout.
        setNavBarState(prefs.getBoolean("allowsServiceOption", true), prefs.getBoolean("showLiveMarket", true));

        navBar.setOnNavigationButtonClickedListener(this);
        // The initial fragment is placed without a back stack entry, which matches the diesel
        // value fragmentDisplayState starts with.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new FuelbookSearchFragment()).commit();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Rebuilds the options menu each time the back stack changes, so the menu follows
                // whichever fragment is now on top.
                invalidateOptionsMenu();
            }
        });

        //check the launch intent for a dynamic link
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());

        //let the hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only links delivered to an activity that is already running come through here. onCreate
        // does not inspect getIntent().getData() in the same way.
        super.onNewIntent(intent);
        //this might have arrived via a link to a coupon
        final Uri data = intent.getData();
        if (data != null) {
            if (data.getScheme().equals("http") || data.getScheme().equals("https")) {
                String couponIdStr = data.getQueryParameter("c");

                // Limiting the id to 1 to 18 digits keeps Long.parseLong from overflowing, because
                // the largest 18-digit number, 999999999999999999, is below Long.MAX_VALUE (about
                // 9.22e18). Something like "c=abc" or a 19-digit value is skipped silently.
                if (couponIdStr != null && couponIdStr.matches("\\d{1,18}")) {
                    // The "c" query parameter is read as a numeric coupon id; a link with any
                    // other value is ignored.
                    long couponId = Long.parseLong(couponIdStr);

                    // ask the Webservice for this coupon
                    new TMOkHttpFactory(this,
                            (lastLocation != null) ? Double.valueOf(lastLocation.getLatitude()) : null,
                            (lastLocation != null) ? Double.valueOf(lastLocation.getLongitude()) : null, null)
                            .getCouponController()
                            .show(couponId).enqueue(new KHCallback<TMCoupon>(this) {
                        @Override
                        protected void onSuccessfulResponse(TMCoupon coupon) {
                            // An empty shared-element list makes makeSceneTransition return null,
                            // so the inspect activity starts without a transition. Passing -1 as
                            // the position means onActivityResult will not re-alpha any list rows.
                            showCouponInspectFragment(coupon, new ArrayList<Pair<View, String>>(), -1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds exactly four buttons in every case. More always goes last, and Parking or Check-in
     * take the slots freed when Service or Market are hidden. For example, allowsService=false and
     * showMarket=true gives Diesel, Market, Parking, More. The MORE popup in onButtonClicked
     * offers whatever these layouts leave out.
     */
    private void setNavBarState(boolean allowsService, boolean showMarket) {
        if (!allowsService && !showMarket) {
            //we cannot show the market or services, show other items
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.map_icon, "Check-in", CHECK_IN);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else if (!allowsService) {
            //we cannot show services, show diesel, market, parking and more
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_live_market, "Market", LIVE_MARKET);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else if (!showMarket) {
            //we cannot show markets, show diesel, service, parking and more
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_service, "Service", SERVICE);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else {
            //these are the default buttons, show diesel, market, service and more
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_live_market, "Market", LIVE_MARKET);
            navBar.addButton(R.drawable.icon_service, "Service", SERVICE);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        }
    }

    @Override
    protected void onResume() {
        // The static selected location is cleared every time the screen comes back into view, so a
        // location picked on a detail page does not carry over.
        super.onResume();

        // reset when we have returned back from a selected page.
        FuelbookApp.setSelectedLocation(null);

        SharedPreferences prefs = getSharedPreferences("fuelbook", MODE_PRIVATE);

        //check if the UI needs a "hard" reset
        if (prefs.contains("restartForUI")) {
            // The key is removed with the synchronous commit() before recreate(). The recreated
            // activity runs onResume again, and if the key were still there it would recreate
            // forever.
            prefs.edit().remove("restartForUI").commit();
            recreate();
        } else {
            //make sure that what we currently know to be set exists
            boolean nowAllowsService = prefs.getBoolean("allowsServiceOption", true);
            boolean nowShowsMarket = prefs.getBoolean("showLiveMarket", true);

            //check if we need to reload the nav bar
            if ((nowAllowsService && !navBar.hasButtonWithId(SERVICE)) ||
                    (!nowAllowsService && navBar.hasButtonWithId(SERVICE)) ||
                    (nowShowsMarket && !navBar.hasButtonWithId(LIVE_MARKET)) ||
                    (!nowShowsMarket && navBar.hasButtonWithId(LIVE_MARKET))) {
                // The bar is only rebuilt when the stored flags disagree with the buttons actually
                // present. For example, if allowsServiceOption turned false while a SERVICE button
                // is shown, the buttons are cleared and setNavBarState lays them out again.
                navBar.clearButtons();
                setNavBarState(nowAllowsService, nowShowsMarket);
            }

            //check if we need to override any colors
            if (!prefs.getBoolean("useDefaultColors", true) && prefs.contains("ColorCodeHeader")) {
                String colorCodeHeader = prefs.getString("ColorCodeHeader", null);
                if (colorCodeHeader != null && !colorCodeHeader.isEmpty()) {
                    // The action bar and the status bar both take the same parsed header colour.
                    // This only runs while useDefaultColors is false and a non-empty code is
                    // stored.
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorCodeHeader)));
                    getWindow().setStatusBarColor(Color.parseColor(colorCodeHeader));
                }
            }

            //check if this is the user's first time here or not
            new FirstTimeTask().execute();

            //check if we should show a welcome image
            if (!userHasSeenWelcomeImage()) {
                // These tasks are started on every resume, not once per launch. The welcome image
                // is fetched only until updateUserHasSeenWelcomeImage(true) has been recorded.
                Log.d("MAIN", "the welcome image url is: " + welcomeImageURL());
                new DownloadImageTask().execute();
            }
            // Any settings this task changes are picked up either by its own recreate() or by the
            // nav bar check above on the next resume.
            new CheckDiscountProgramTask().execute();
        }
    }

    /**
     * Called from DownloadImageTask.onPostExecute on the main thread. The window and isFinishing
     * checks keep the dialog from being built after the activity has started closing.
     */
    private void displayWelcomeImage(Bitmap welcomeImage) {
        //show the welcome image
        if (getWindow() != null && !isFinishing()) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.welcome_image_layout);
            // The dialog is stretched to the full screen over a transparent background, so the
            // layout's root view covers the whole screen and acts as the tap target.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = (ImageView) dialog.findViewById(R.id.welcome_image_view);
            imageView.setImageBitmap(welcomeImage);
            imageView.setVisibility(View.VISIBLE);

            //allow the backdrop to be clicked to close
            dialog.setCanceledOnTouchOutside(true);
            // Only a tap on the layout records the image as seen. A dismissal through
            // setCanceledOnTouchOutside or the back key closes the dialog without that call, so
            // the image is fetched and shown again on a later resume.
            dialog.findViewById(R.id.welcome_image_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    updateUserHasSeenWelcomeImage(true);
                }
            });

            try {
                // Any exception from show() is swallowed, so a missing window token never crashes
                // the screen.
                dialog.show();
            } catch (Exception e) {
                //do nothing, we may get here without a valid window in some circumstances
            }
        }
    }

    @Override
    public void onButtonClicked(int id, KHBottomNavigationButton clickedButton) {
        //show the toolbar under any button unless we picked Live Market
        if (id != LIVE_MARKET) {
            // The action bar is hidden only for Live Market. Every other id, including MORE, shows
            // it again.
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

        switch (id) {
            case DIESEL:
                // Each case switches only when the tracked state differs, so tapping the current
                // tab again neither rebuilds its fragment nor clears the back stack.
                if (fragmentDisplayState != FragmentDisplayState.diesel) {
                    fragmentDisplayState = FragmentDisplayState.diesel;
                    addFragmentCrossFadeRemoveBackStack(new FuelbookSearchFragment());
                }
                break;
            case LIVE_MARKET:
                if (fragmentDisplayState != FragmentDisplayState.liveMarket) {
                    fragmentDisplayState = FragmentDisplayState.liveMarket;
                    addFragmentCrossFadeRemoveBackStack(new NewLiveMarketFragment());
                }
                break;
            case SERVICE:
                if (fragmentDisplayState != FragmentDisplayState.service) {
                    fragmentDisplayState = FragmentDisplayState.service;
                    addFragmentCrossFadeRemoveBackStack(new SearchServiceLocationsFragment());
                }
                break;
            case SAVINGS:
                if (fragmentDisplayState != FragmentDisplayState.savings) {
                    fragmentDisplayState = FragmentDisplayState.savings;

                    //check if this user has saved their trucker details, if so, we will show the detailed savings
                    if (TMTruckerController.hasStoredTrucker(MainActivity.this)) {
                        addFragmentCrossFadeRemoveBackStack(new SavingsDetailFragment());
                    } else {
                        addFragmentCrossFadeRemoveBackStack(new SavingsFragment());
                    }
                }
                break;
            case PARKING:
                if (fragmentDisplayState != FragmentDisplayState.parking) {
                    fragmentDisplayState = FragmentDisplayState.parking;
                    addFragmentCrossFadeRemoveBackStack(new ParkingStartFragment());
                }
                break;
            case MORE: {
                // The popup is anchored to the tapped More button. Its contents are rebuilt from
                // the preferences on every tap rather than cached.
                final PopupMenu popupMenu = new PopupMenu(this, clickedButton);

                //there are a maximum of 3 options, check which one fits in this slot
                SharedPreferences prefs = getSharedPreferences("fuelbook", MODE_PRIVATE);
                boolean allowsService = prefs.getBoolean("allowsServiceOption", true);
                boolean showsLiveMarket = prefs.getBoolean("showLiveMarket", true);
                // This mirrors setNavBarState. With both options on, the bar has no Parking or
                // Check-in, so the popup offers Parking (701), Check-in (702) and Info (703). With
                // both off, Parking and Check-in are already on the bar, so only Info is offered.
                if (allowsService && showsLiveMarket) {
                    popupMenu.getMenu().add(Menu.NONE, 701, 0, "Parking")
                            .setIcon(VectorDrawableCompat.create(getResources(), R.drawable.icon_parking, getTheme()));
                    popupMenu.getMenu().add(Menu.NONE, 702, 0, "Check-in").setIcon(
                            VectorDrawableCompat.create(getResources(), R.drawable.map_icon, getTheme()));
                    popupMenu.getMenu().add(Menu.NONE, 703, 0, "Info").setIcon(
                            VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()));
                } else if (!allowsService && !showsLiveMarket) {
                    popupMenu.getMenu().add(Menu.NONE, 703, 0, "Info").setIcon(
                            VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()));
                } else {
                    //parking is already on the nav bar in this case
                    popupMenu.getMenu().add(Menu.NONE, 702, 0, "Check-in").setIcon(
                            VectorDrawableCompat.create(getResources(), R.drawable.map_icon, getTheme()));
                    popupMenu.getMenu().add(Menu.NONE, 703, 0, "Info").setIcon(
                            VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()));
                }

                // Must run before show(), because it changes the helper that show() uses to draw
                // the items.
                setForceShowIcon(popupMenu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item ids map to the same fragment states as the bar buttons, so
                        // choosing Check-in here and tapping a CHECK_IN button lead to the same
                        // guarded switch.
                        if (item.getItemId() == 701) {
                            if (fragmentDisplayState != FragmentDisplayState.parking) {
                                fragmentDisplayState = FragmentDisplayState.parking;
                                addFragmentCrossFadeRemoveBackStack(new ParkingStartFragment());
                            }
                        } else if (item.getItemId() == 702) {
                            if (fragmentDisplayState != FragmentDisplayState.checkIn) {
                                fragmentDisplayState = FragmentDisplayState.checkIn;
                                addFragmentCrossFadeRemoveBackStack(new CheckInFragment());
                            }
                        } else if (item.getItemId() == 703) {
                            if (fragmentDisplayState != FragmentDisplayState.about) {
                                fragmentDisplayState = FragmentDisplayState.about;
                                addFragmentCrossFadeRemoveBackStack(new AboutFragment());
                            }
                        } else if (item.getItemId() == 704) {
                            if (fragmentDisplayState != FragmentDisplayState.trackCardSavings) {
                                fragmentDisplayState = FragmentDisplayState.trackCardSavings;

                                //this will show the savings detail fragment or savings enter card form depending on if we have a trucker
                                if (TMTruckerController.hasStoredTrucker(MainActivity.this)) {
                                    addFragmentCrossFadeRemoveBackStack(new SavingsDetailFragment());
                                } else {
                                    addFragmentCrossFadeRemoveBackStack(new SavingsEnterCardFragment());
                                }
                            }
                        }
                        // Returning true marks every click as handled, including ids that match no
                        // branch.
                        return true;
                    }
                });
                popupMenu.show();
            }
            break;
            case CHECK_IN:
                if (fragmentDisplayState != FragmentDisplayState.checkIn) {
                    fragmentDisplayState = FragmentDisplayState.checkIn;
                    addFragmentCrossFadeRemoveBackStack(new CheckInFragment());
                }
                break;
        }
    }

    //use reflection to make the popup menu show its item icons
    private static void setForceShowIcon(PopupMenu popupMenu) {
        // PopupMenu offers no public switch for icons, so its private field named mPopup is read
        // through reflection and setForceShowIcon(true) is called on the helper object it holds.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // The method is looked up on the helper's runtime class, so it works whichever
                    // helper class the library supplies, as long as that class has a public
                    // setForceShowIcon(boolean).
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure, such as the field or method not being found, is only printed. The popup
            // still shows, just without icons.
            e.printStackTrace();
        }
    }

    /**
     * Add a Fragment using a slide animation, either adding to or replacing any existing Fragment
     *
     * @param fragment     The Fragment to be added
     * @param replaceCurrent If true, the existing Fragment is replaced, otherwise the new Fragment is added on top of it
     */
    @Override
    public void addFragment(Fragment fragment, boolean replaceCurrent) {
        // Used by fragments through IFragmentListener. Both overloads go to addFragmentSlide, so
        // each call adds a back stack entry.
        addFragmentSlide(fragment, replaceCurrent);
    }

    /**
     * Add a Fragment using a slide animation, replacing any existing Fragment and adding a back stack entry
     *
     * @param fragment The Fragment to be added
     */
    @Override
    public void addFragment(Fragment fragment) {
        addFragmentSlide(fragment, true);
    }

    /**
     * Replace a Fragment using a fading animation, replacing any existing Fragment and not adding a backstack entry
     *
     * @param fragment The Fragment to be added
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        // Gives fragments the same entry point the bottom bar uses: the back stack is cleared and
        // the fragment fades in.
        addFragmentCrossFadeRemoveBackStack(fragment);
    }

    @Override
    public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> views, int pos) {
        //request the coupon from the web service, the response is ignored
        new TMOkHttpFactory(this,
                (lastLocation != null) ? Double.valueOf(lastLocation.getLatitude()) : null,
                (lastLocation != null) ? Double.valueOf(lastLocation.getLongitude()) : null, null)
                .getCouponController()
                .show(coupon.getId()).enqueue(new KHCallback<TMCoupon>(this) {
            @Override
            protected void onSuccessfulResponse(TMCoupon coupon) {
            }
        });

        //pick the inspect screen matching the coupon type
        Intent intent;
        // The activity is chosen in a fixed priority order. A coupon with a location always gets
        // CouponInspectActivity, even if it also has a video. Otherwise a video gets the video
        // screen, and anything else gets the buy screen.
        if (coupon.getLocation() != null) {
            intent = new Intent(this, CouponInspectActivity.class);
        } else if (coupon.getVideo() != null) {
            intent = new Intent(this, CouponVideoInspectActivity.class);
        } else {
            intent = new Intent(this, CouponBuyInspectActivity.class);
        }

        // Saved before launch because onActivityResult receives only the request code, not the
        // position.
        couponPosition = pos;

        // The transition is built before the Gson conversion. A null result means a plain activity
        // start below.
        ActivityOptionsCompat options = makeSceneTransition(views);
        // The UTC date adapter and the superclass exclusion strategy shape the "coupon" JSON, so
        // the receiving activity has to parse it with matching Gson settings.
        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();
        intent.putExtra("coupon", gson.toJson(coupon));
        // The position is passed as a String, not as an int extra, so the receiver has to read and
        // parse it that way.
        intent.putExtra("pos", Integer.toString(pos));
        if (options != null) {
            // The request code follows the same priority as the intent choice above. With a
            // location it is COUPON_INSPECT; otherwise, with no video, it is COUPON_BUY_INSPECT;
            // otherwise the default COUPON_VIDEO_INSPECT stays. This keeps request codes and
            // activities paired.
            int requestCode = COUPON_VIDEO_INSPECT;
            if (coupon.getLocation() != null) {
                requestCode = COUPON_INSPECT;
            } else if (coupon.getVideo() == null) {
                requestCode = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, requestCode, options.toBundle());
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
     * makeSceneTransitionAnimation takes varargs, so each list size from 1 to 4 gets its own call.
     * The system status and navigation bar backgrounds are appended as extra shared elements when
     * their views exist, so they do not flash during the transition.
     */
    private ActivityOptionsCompat makeSceneTransition(ArrayList<Pair<View, String>> sharedElements) {
        boolean hasStatusBarElement = (findViewById(android.R.id.statusBarBackground) != null);
        boolean hasNavBarElement = (findViewById(android.R.id.navigationBarBackground) != null);
        // Both bars are added only when both views are found. If only the navigation bar view
        // exists, the last branch runs and neither bar is shared.
        if (hasStatusBarElement && hasNavBarElement) {
            if (sharedElements.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        makeStatusBarPair(), makeNavBarPair());
            } else if (sharedElements.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        makeStatusBarPair(), makeNavBarPair());
            } else if (sharedElements.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2),
                        makeStatusBarPair(), makeNavBarPair());
            } else if (sharedElements.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2),
                        sharedElements.get(3),
                        makeStatusBarPair(), makeNavBarPair());
            }
        } else if (hasStatusBarElement) {
            // For example, two shared elements with only the status bar present produce a
            // three-pair transition: the two elements plus the status bar background.
            if (sharedElements.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        makeStatusBarPair());
            } else if (sharedElements.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        makeStatusBarPair());
            } else if (sharedElements.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2),
                        makeStatusBarPair());
            } else if (sharedElements.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2),
                        sharedElements.get(3),
                        makeStatusBarPair());
            }
        } else {
            // This branch also covers the case where only the navigation bar view exists.
            if (sharedElements.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0));
            } else if (sharedElements.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1));
            } else if (sharedElements.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2));
            } else if (sharedElements.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        sharedElements.get(0),
                        sharedElements.get(1),
                        sharedElements.get(2),
                        sharedElements.get(3));
            }
        }
        // Reached for an empty list, such as the link path in onNewIntent, or for more than four
        // elements. The caller then starts the activity without a transition.
        return null;
    }

    private Pair<View, String> makeStatusBarPair() {
        // The transition names are the framework's names for the system bar backgrounds. Sharing
        // them under those names keeps the bars in place during the transition.
        return new Pair<>(findViewById(android.R.id.statusBarBackground), "android:status:background");
    }

    private Pair<View, String> makeNavBarPair() {
        return new Pair<>(findViewById(android.R.id.navigationBarBackground), "android:navigation:background");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location and buy inspect screens trigger work here. The result code and data
        // are not read, and video inspect results fall through with no action.
        if (requestCode == COUPON_INSPECT) {
            //check if we need to re-alpha our sheet elements
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only a Live Market fragment that is still in the holder, on Lollipop or later,
                // is asked to restore the alpha of the row at couponPosition.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (f instanceof NewLiveMarketFragment) {
                    if (couponPosition >= 0) {
                        ((NewLiveMarketFragment) f).reAlphaCouponElements(couponPosition);
                    }
                }
            }
        } else if (requestCode == COUPON_BUY_INSPECT) {
            //check if we need to re-alpha our sheet elements
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same check as above, but it calls the buy-element variant for coupons opened
                // through COUPON_BUY_INSPECT.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (f instanceof NewLiveMarketFragment) {
                    if (couponPosition >= 0) {
                        ((NewLiveMarketFragment) f).reAlphaBuyElements(couponPosition);
                    }
                }
            }
        }
    }

    /**
     * Both branches push a back stack entry, so a back press reverses the step using the second
     * pair of animations. Replace removes the current fragment, while add stacks the new one on
     * top of it. commitAllowingStateLoss lets the commit go ahead even after the activity state
     * has been saved.
     */
    private void addFragmentSlide(Fragment fragment, boolean replaceCurrent) {
        if (replaceCurrent) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null).replace(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null).add(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Resets to a single top-level fragment: every back stack entry is popped at once, then the
     * new fragment replaces the holder's content.
     */
    private void addFragmentCrossFadeRemoveBackStack(Fragment fragment) {
        // The app-wide flag is raised only while the synchronous pop runs and lowered before the
        // new fragment is committed, so only the popped fragments see animations disabled.
        FuelbookApp.setDisableFragmentTransitionAnimations(true);
        // Passing a null name together with POP_BACK_STACK_INCLUSIVE empties the whole stack. The
        // Immediate variant finishes the pop before the replace below runs.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FuelbookApp.setDisableFragmentTransitionAnimations(false);
        // commitNow applies the replace at once and cannot be combined with addToBackStack, which
        // is why no back stack entry is created. The new fragment fades in and the old one has no
        // exit animation.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .replace(R.id.fragment_holder, fragment).commitNow();
    }

    @Override
    public void onBackPressed() {
        //we have to verify that our fragment is active before letting the back press cascade forward
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // The default back handling runs only when the fragment in the holder is an
        // IFBBaseFragment whose activityBackPressed() returns true. In every other case, including
        // a holder that is empty or holds another fragment type, the press is consumed here.
        if (fragment instanceof IFBBaseFragment) {
            if (((IFBBaseFragment) fragment).activityBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void requestLocation() {
        //update our location if necessary
        if (hasLocationPermissions()) {
            // Permission is checked first, then whether location services are on. Only with both
            // does checkForCachedLocationOrUpdate run; otherwise the settings alert, the rationale
            // dialog or the permission request is shown instead.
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
        // The base class runs first, and then lastLocation is handed to the current fragment. A
        // fragment that is not an IFBBaseFragment is never told.
        super.onLocationRetrieved();
        //send the location to our fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).onLocationRetrieved(lastLocation);
        }
    }

    @Override
    public void locationRequestDenied() {
        // Only the fragment currently in the holder hears about the denial. Fragments on the back
        // stack are not notified.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).noLocationPermission();
        }
    }

    @Override
    public void hideAd() {
        // Base class handling runs first, then the call is forwarded to the holder's fragment only
        // if it implements AdFragment. The updateAdView override below follows the same pattern.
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
     * Tracks which top-level screen is showing, so the switch in onButtonClicked and the popup
     * listener can skip taps on the current screen.
     */
    private enum FragmentDisplayState {
        diesel,
        liveMarket,
        service,
        savings,
        parking,
        checkIn,
        about,
        trackCardSavings
    }

    /**
     * Result of FirstTimeTask. Only NEW_USER leads to a dialog; ERROR and RETURNING_USER show
     * nothing.
     */
    private enum FirstTimeStatus {
        ERROR,
        NEW_USER,
        RETURNING_USER
    }

    /**
     * Runs on every resume. The first-time check and the marking run off the main thread, and the
     * dialog is shown back on the main thread in onPostExecute.
     */
    private class FirstTimeTask extends AsyncTask<Void, Void, FirstTimeStatus> {
        @Override
        protected FirstTimeStatus doInBackground(Void... voids) {
            FirstTimeStatus status;
            try {
                // setFirstTimeUser is called only when this check reports true. Any exception from
                // either call gives ERROR instead of an answer.
                boolean isFirstTime = FuelbookApp.isFirstTimeUser(MainActivity.this);

                if (isFirstTime) {
                    FuelbookApp.setFirstTimeUser(MainActivity.this);
                    status = FirstTimeStatus.NEW_USER;
                } else {
                    status = FirstTimeStatus.RETURNING_USER;
                }
            } catch (Exception e) {
                status = FirstTimeStatus.ERROR;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(FirstTimeStatus status) {
            //show a message if this is the user's first time through the app.
            if (status == FirstTimeStatus.NEW_USER) {
                // The dialog cannot be cancelled by back or by an outside touch, so only the OK
                // button closes it.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(R.string.first_time_title)
                        .setMessage(R.string.first_time_body)
                        .setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // If the activity has lost its window by the time the task finishes, show() throws
                // and the failure is only logged.
                try {
                    alert.show();
                } catch (Exception e) {
                    //may happen if the window is not ready to take on a dialog
                    Log.d(FBBaseActivity.TAG, "crash with no window token showing welcome image: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * The fields are written in doInBackground and read in onPostExecute on the main thread.
     * AsyncTask makes the writes visible to that later read.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        Bitmap bm;
        URL url;
        URLConnection conn;
        Drawable drawable;

        @Override
        protected Void doInBackground(Void... voids) {
            // All three catch blocks leave bm null, so a failed or undecodable download simply
            // shows nothing.
            try {
                url = new URL(welcomeImageURL());
                conn = url.openConnection();
                // try-with-resources closes the stream even if decoding throws. decodeStream
                // returns null for data it cannot decode.
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                //may happen for an out of memory error
                Log.d(FBBaseActivity.TAG, "possible out of memory at welcome image fetch: " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The welcome image only appears when a bitmap was actually decoded.
            if (bm != null) {
                displayWelcomeImage(bm);
            }
        }
    }

    /**
     * Fetches the discount program, mirrors its settings into the "fuelbook" preferences, and
     * returns true when a stored colour or the logo URL changed, in which case onPostExecute
     * recreates the activity.
     */
    private class CheckDiscountProgramTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean needsUIRestart = false;
            // Blocking web call made on the background thread. A null result leaves every
            // preference untouched and returns false.
            TMDiscountProgram discountProgram = TMWebService.getDiscountProgram(MainActivity.this, FuelbookApplicationType.NORMAL);
            if (discountProgram != null) {
                try {
                    //make sure to delete any old shared preference keys if their equivalent is not found in the new DiscountProgram
                    //then if we find a new shared preference key for that change then we have to report that we need to restart because the UI has changed.

                    //apply the boolean states
                    final SharedPreferences prefs = getSharedPreferences("fuelbook", MODE_PRIVATE);
                    // These flags and the sort order are written without asking for a restart. A
                    // change to showLiveMarket is handled by the nav bar comparison in onResume
                    // instead.
                    prefs.edit().putBoolean("showLiveMarket", !discountProgram.getHideMarket()).apply();

                    prefs.edit().putBoolean("hideRankings", discountProgram.getHideRankingLabel()).apply();

                    prefs.edit().putBoolean("hideRoutes", discountProgram.getHideRoutes()).apply();

                    prefs.edit().putInt("defaultSort", discountProgram.getDefaultSortOrderOrdinal()).apply();

                    //handle any colors
                    if (prefs.getBoolean("useDefaultColors", true) != discountProgram.getUseDefaultColors()) {
                        // The flag is written only when it differs from the stored value, which
                        // defaults to true when absent.
                        prefs.edit().putBoolean("useDefaultColors", discountProgram.getUseDefaultColors()).apply();
                    }
                    //with default colors drop any stored color codes, otherwise check whether a color code has changed
                    if (discountProgram.getUseDefaultColors()) {
                        // stored codes still colour the screen, so dropping them needs a restart
                        needsUIRestart = prefs.contains("ColorCodeCells") || prefs.contains("ColorCodeHeader");
                        //remove these values if present
                        prefs.edit().remove("ColorCodeCells").remove("ColorCodeHeader").apply();
                    } else {
                        // Because the || short-circuits and the helper writes as a side effect, a
                        // change found in ColorCodeCells means the header comparison, and its
                        // write, does not run in this pass. The header is updated by the task run
                        // in the next onResume after recreate.
                        if (checkNewAndOldEntriesForKey(discountProgram.getColorCodeForCells(), "ColorCodeCells", prefs)
                                || checkNewAndOldEntriesForKey(discountProgram.getColorCodeForHeader(), "ColorCodeHeader", prefs)) {
                            needsUIRestart = true;
                        }
                    }

                    //the logo is only checked when no color change was found
                    if (!needsUIRestart && checkNewAndOldEntriesForKey(discountProgram.getLogoUrl(), "UrlPartnerLogo", prefs)) {
                        // The logo comparison, and its write, run only when no colour change was
                        // found. A logo change that comes together with a colour change is stored
                        // on the following pass, after recreate.
                        needsUIRestart = true;
                    }
                } catch (Exception e) {
                    // A failure part way through is logged, and the flags written before it stay
                    // in place. needsUIRestart keeps whatever value it had at that point.
                    Timber.e(e);
                }
            }

            return needsUIRestart;
        }

        /**
         * Stores newValue under key when it differs from the stored value, and reports whether
         * anything changed. For example, old "A" and new "B" writes "B" and returns true; new null
         * and old "A" removes the key and returns true; both null, or old and new both "A",
         * returns false.
         */
        private boolean checkNewAndOldEntriesForKey(String newValue, String key, SharedPreferences prefs) {
            String oldValue = prefs.getString(key, null);
            // A null oldValue is dealt with before oldValue.equals is reached: either the new
            // value is null too, which ends up in the no-change branch, or the first half of the
            // next condition is already true.
            if ((newValue == null) && (oldValue != null)) {
                //remove an old key and report we need a UI refresh
                prefs.edit().remove(key).apply();
                return true;
            } else if (((oldValue == null) && (newValue != null)) || (newValue != null && !oldValue.equals(newValue))) {
                //add a different key and report we need a UI refresh
                prefs.edit().putString(key, newValue).commit();
                // The put uses the synchronous commit(), while the removal above uses apply(),
                // which writes to disk later but updates the in-memory preferences at once.
                return true;
            } else {
                //there is no difference.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean needsUIRestart) {
            super.onPostExecute(needsUIRestart);
            if (needsUIRestart) {
                // recreate() runs onResume again, which starts a fresh task, so changes skipped by
                // the short-circuits above are applied and compared on that next pass.
                recreate();
            }
        }
    }
}
