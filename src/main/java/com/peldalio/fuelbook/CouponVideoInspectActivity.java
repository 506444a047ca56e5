/*
 * Shows one coupon handed over as a JSON intent extra. The extra is decoded with Gson into a
 * TMCoupon, which fills the badge, price, title, description and action button. A preview image
 * loads while the video file is fetched through the app's asset download controller. When the file
 * arrives the VideoView is pointed at it and the overlay fades out; once prepared, the player
 * loops and starts at the second of four volume steps, which the volume button cycles through. The
 * "ColorCodeHeader" preference picks the dark theme and tints the action bar and status bar.
 */
package com.peldalio.fuelbook;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbook.fragment.RouteSearchInfoChildFragment;
import com.peldalio.fuelbook.utility.AssetDownloadHelper;
import com.peldalio.fuelbookshared.newmodel.TMConfiguration;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import timber.log.Timber;

public class CouponVideoInspectActivity extends FBBaseActivity implements RouteSearchInfoChildFragment.RouteSearchInfoChildFragmentListener {
    /**
     * Intent extra key for the coupon JSON; onCreate, the action button, share and info-window
     * handlers each decode it again instead of keeping the parsed object.
     */
    public static final String COUPON = "coupon";
    /**
     * Key of an optional string extra appended to "tag" and "video_title" to build the transition
     * names of the badge and title views on Lollipop and later.
     */
    public static final String POSITION = "pos";
    VideoView video;

    RelativeLayout overlayContainer;

    TextView tag;
    TextView price;
    Button actionButton;

    TextView title;
    TextView couponDescription;
    /**
     * Player received in onPrepared; it is null until then, and setVolume does nothing while it is
     * null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Step counter whose value modulo 4 picks the level in setVolume; onPrepared sets it to 2 and
     * each volume-button tap adds 1.
     */
    private int volume;
    private ImageButton volumeButton;

    ImageView screenCap;

    private TMConfiguration configuration;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the "ColorCodeHeader" key decides the dark theme here; its value is
        // read in onResume. setTheme runs before setContentView so the inflated layout uses it.
        SharedPreferences sharedPref = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        boolean dark = sharedPref.contains("ColorCodeHeader");

        if (dark) {
            setTheme(R.style.BlackTheme);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            getWindow().
                    setStatusBarColor(getResources().
                            getColor(android.R.color.transparent));

            if (isPFJWhiteLabel()) {
                getSupportActionBar().setTitle("News");
            } else {
                getSupportActionBar().setTitle("Market");
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The window enters by sliding up from the bottom after 50 ms; the status and
            // navigation bar backgrounds are excluded so they do not slide with the content.
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.excludeTarget(findViewById(android.R.id.statusBarBackground), true);
            slide.excludeTarget(findViewById(android.R.id.navigationBarBackground), true);

            slide.setStartDelay(50);
            getWindow().setEnterTransition(slide);

        }

        setContentView(R.layout.fragment_live_market_video);

        actionButton = (Button) findViewById(R.id.action_button);
        title = (TextView) findViewById(R.id.title);
        tag = (TextView) findViewById(R.id.tag);
        price = (TextView) findViewById(R.id.cost);
        couponDescription = (TextView) findViewById(R.id.coupon_description);
        video = (VideoView) findViewById(R.id.video_holder);
        overlayContainer = (RelativeLayout) findViewById(R.id.overlay_container);
        screenCap = (ImageView) findViewById(R.id.screen_cap);

        View cardView = findViewById(R.id.coupon_info_holder);
        // White-label builds tint the coupon card with the app tint color.
        if (getResources().getBoolean(R.bool.is_pfj_white_label)) {
            cardView.setBackgroundColor(ContextCompat.getColor(this, R.color.app_tint));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra(POSITION)) {
            tag.setTransitionName("tag" + getIntent().getStringExtra(POSITION));
            title.setTransitionName("video_title" + getIntent().getStringExtra(POSITION));
        }

        // Lenient Gson with the UTC date adapter and the exclusion strategy in both directions;
        // the same builder is repeated in the action button, share and info-window handlers, so
        // parsing changes must be made in all four places.
        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        // The coupon extra is required: Gson returns null for a null string, and the lines below
        // dereference the result.
        final TMCoupon coupon = gson.fromJson(getIntent().getStringExtra(COUPON), TMCoupon.class);

        // A null or empty badge hides the tag with INVISIBLE, keeping its space, whereas a missing
        // price below uses GONE and frees it.
        if (coupon.getBadge() != null && coupon.getBadge().length() > 0) {
            tag.setText(coupon.getBadge());
        } else {
            tag.setVisibility(View.INVISIBLE);
        }

        if (coupon.getItemPrice() != null && coupon.getItemPrice() > 0) {
            // Only the whole-dollar part is shown, so a price of 4.99 would read "$4"; null, zero
            // or negative hides the price.
            price.setText("$" + Integer.toString(coupon.getItemPrice().intValue()));
        } else {
            price.setVisibility(View.GONE);
        }

        if (coupon.getVideo() != null) {
            Picasso.get()
                    .load(coupon.getVideo().getStringURLForImagePreview())
                    .fit()
                    .centerCrop()
                    .into(screenCap);
        }

        title.setText(coupon.getTitle());
        couponDescription.setText(coupon.getDetails());

        volumeButton = (ImageButton) findViewById(R.id.volume_button);

        // Each tap advances one step: from 2 (0.7) to 3 (1.0), then 0 (mute), then 1 (0.4),
        // wrapping through volume % 4.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volume++;
                setVolume();
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    // Kept so later taps can change the level through setVolume.
                    CouponVideoInspectActivity.this.mediaPlayer = mediaPlayer;
                    mediaPlayer.setVolume(0.7f, 0.7f);
                    // Step 2 matches the 0.7 just set; setVolume also puts the matching icon on
                    // the button.
                    volume = 2;
                    setVolume();
                    mediaPlayer.setLooping(true);
                    video.start();
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
            }
        });
        // Returning false leaves the error to VideoView's own handling after logging.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Timber.e("MediaPlayer error");
                return false;
            }
        });

        // The video is fetched only for a non-empty URL; otherwise the overlay and preview image
        // stay in place and nothing plays.
        if (coupon.getVideo() != null && coupon.getVideo().getStringURL() != null && coupon.getVideo().getStringURL().length() > 0) {
            FuelbookApp.getAssetDownloadController().getAsset(coupon.getVideo().getStringURL(), new AssetDownloadHelper.ExternalUseCallback() {
                @Override
                public void onSuccess(final File file) {
                    // The view calls are posted with runOnUiThread so they run on the main thread
                    // whichever thread delivers onSuccess.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the URI makes VideoView prepare the file, which later fires
                            // onPrepared to start looping playback.
                            video.setVideoURI(Uri.fromFile(file));
                            // Fades the overlay alpha from 1 to 0 over 250 ms; the preview
                            // drawable is released only once the fade ends.
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(overlayContainer, View.ALPHA, 1.0f, 0.0f);
                            objectAnimator.setDuration(250);
                            objectAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            screenCap.setImageDrawable(null);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            objectAnimator.start();
                        }
                    });

                }

                @Override
                public void onFailure() {

                }
            });
        }

        // Reset here; onPrepared later sets it to 2 before the first setVolume call, and taps
        // before that only change the counter.
        volume = 0;

        // The button shows only with a title, and gets a click handler only if a URL is also
        // present; a title without a URL leaves a visible button that does nothing.
        if (coupon.getButtonTitle() != null && coupon.getButtonTitle().length() > 0) {
            actionButton.setText(coupon.getButtonTitle());

            if (coupon.getButtonURL() != null && coupon.getButtonURL().length() > 0) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gson gson = new GsonBuilder()
                                .setLenient()
                                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                .create();

                        TMCoupon coupon = gson.fromJson(getIntent().getStringExtra(COUPON), TMCoupon.class);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        if (coupon.getButtonURL().startsWith("https://") || coupon.getButtonURL().startsWith("http://")) {
                            browserIntent.setData(Uri.parse(coupon.getButtonURL()));
                        } else {
                            browserIntent.setData(Uri.parse("http://" + coupon.getButtonURL()));
                        }
                        startActivity(browserIntent);
                    }
                });
            }

        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);

        // The stored value must be a string Color.parseColor accepts, such as "#RRGGBB"; only null
        // is skipped here.
        if (sharedPref.contains("ColorCodeHeader")) {
            String color = sharedPref.getString("ColorCodeHeader", null);
            if (color != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                getWindow().setStatusBarColor(Color.parseColor(color));
            }
        }
    }

    /**
     * Inflates the share menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles actions in options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back, so a details fragment added by addFragmentSlide is popped before the
        // activity closes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.mi_share) {
            // The share link carries the coupon id under "c", passed to makeShareString along with
            // the coupon name.
            HashMap<String, String> params = new HashMap<String, String>();

            Gson gson = new GsonBuilder()
                    .setLenient()
                    .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            TMCoupon coupon = gson.fromJson(getIntent().getStringExtra(COUPON), TMCoupon.class);

            params.put("c", Long.toString(coupon.getId()));
            shareContent(makeShareString(params), coupon.getName(), null);
            Bundle bundle = new Bundle();
            // The analytics share event records the object type, a "TMCoupon:"-prefixed id and the
            // coupon name.
            bundle.putString("object_type", "TMCoupon");
            bundle.putString("object_guid", "TMCoupon:" + Long.toString(coupon.getId()));
            bundle.putString("object_name", coupon.getName());
            firebaseAnalytics.logEvent("share", bundle);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onInfoWindowClicked(int detailsPosition) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        TMCoupon coupon = gson.fromJson(getIntent().getStringExtra(COUPON), TMCoupon.class);
        // Opens location details for the coupon's location with its hide-fuel-prices flag; the
        // coupon must have a location or this call throws.
        addFragmentSlide(FuelbookLocationDetailsFragment.newInstance(coupon.getLocation().getId(), coupon.getLocation().hideFuelPrices(), false, true));
    }

    private void addFragmentSlide(Fragment fragment) {
        // Replaces the whole content view and adds the change to the back stack, so Back reverses
        // it with slide_in_left and slide_out_right.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left
                , R.anim.slide_in_left,
                R.anim.slide_out_right).addToBackStack(null).replace(android.R.id.content, fragment).commit();
    }

    /**
     * Maps volume % 4 to a level and icon: 0 mute, 1 0.4, 2 0.7, 3 1.0. For example, a counter of
     * 5 gives step 1, so 0.4.
     */
    private void setVolume() {

        if(mediaPlayer != null) {

            switch (volume % 4) {
                case 0:
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    volumeButton.setImageResource(R.drawable.icon_volume_mute);
                    break;
                case 1:
                    mediaPlayer.setVolume(0.4f, 0.4f);
                    volumeButton.setImageResource(R.drawable.icon_volume_1);
                    break;
                case 2:
                    mediaPlayer.setVolume(0.7f, 0.7f);
                    volumeButton.setImageResource(R.drawable.icon_volume_2);
                    break;
                case 3:
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    volumeButton.setImageResource(R.drawable.icon_volume_3);
                    break;
                default:
                    break;
            }
        }
    }
}
