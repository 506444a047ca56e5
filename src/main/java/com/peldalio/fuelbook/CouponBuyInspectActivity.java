/*
 * Shows one coupon in a purchase-style detail screen. The coupon comes from a JSON string in the
 * "coupon" intent extra, read with a Gson set up for lenient parsing, the superclass exclusion
 * strategy and a UTC date adapter. On Lollipop and newer, onCreate postpones the enter transition,
 * and startTransitionIfReady releases it once the Picasso image load ends in success or error, or
 * at once when the coupon has no image. The action button, the share menu item and the info-window
 * callback each decode the extra again instead of sharing a coupon field. The info-window callback
 * swaps the whole content area for a location details fragment on the back stack.
 */
package com.peldalio.fuelbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbook.fragment.RouteSearchInfoChildFragment;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

/**
 * Acts as the info-window listener so that a location tap can open location details over this
 * screen.
 */
public class CouponBuyInspectActivity extends FBBaseActivity implements RouteSearchInfoChildFragment.RouteSearchInfoChildFragmentListener {

    /**
     * Intent extra keys. COUPON names the coupon JSON, which the code reads through the equal
     * literal "coupon". POSITION is a string appended to the shared-element transition names.
     */
    public static final String COUPON = "coupon";
    public static final String POSITION = "pos";

    ImageView specialImage;
    TextView title, tag, price, couponDescription;
    Button actionButton;

    /**
     * Becomes true when the image load ends or when there is no image; startTransitionIfReady
     * checks only this flag.
     */
    private boolean imageHasLoaded = false;
    private boolean decorViewHasDrawn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the key is tested, not its value. The theme is set before
        // setContentView so the inflated layout picks it up.
        if (this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE).contains("ColorCodeHeader"))
            setTheme(R.style.BlackTheme);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Holds the enter transition until startTransitionIfReady calls
			// startPostponedEnterTransition, so the screen does not animate in before the image
			// step has finished.
			this.postponeEnterTransition ();
			this.getWindow ().setBackgroundDrawable (new ColorDrawable (getResources ().getColor (R.color.black)));
            this.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // isPFJWhiteLabel comes from the base activity and picks the action bar title.
            if (isPFJWhiteLabel()) {
                getSupportActionBar().setTitle("News");
            }
            else {
                getSupportActionBar().setTitle("Market");
            }
			// Non-shared views slide up from the bottom after 50 ms. The shared image, tag and
			// title, plus the system bar backgrounds, are excluded so the slide does not move
			// them.
			Slide slide = new Slide (Gravity.BOTTOM);
			slide.excludeTarget (R.id.special_image, true);
			slide.excludeTarget (R.id.tag, true);
			slide.excludeTarget (R.id.title, true);
			slide.excludeTarget (findViewById (android.R.id.statusBarBackground), true);
            slide.excludeTarget (findViewById (android.R.id.navigationBarBackground), true);
			slide.setStartDelay (50);
            this.getWindow ().setEnterTransition (slide);
			this.getWindow ().setSharedElementsUseOverlay (true);

		}
        this.setContentView (R.layout.fragment_live_market_buy);

        specialImage = (ImageView) findViewById (R.id.special_image);
        actionButton = (Button) findViewById (R.id.action_button);
        title = (TextView) findViewById (R.id.title);
        tag = (TextView) findViewById (R.id.tag);
        price = (TextView) findViewById (R.id.cost);
        couponDescription = (TextView) findViewById (R.id.coupon_description);

        // Shared-element transitions pair views by name, so each name gets the POSITION suffix;
        // with POSITION "3" the names are "buy_image3", "tag3" and "buy_title3".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra(POSITION)) {
            specialImage.setTransitionName("buy_image" + getIntent().getStringExtra(POSITION));
            tag.setTransitionName("tag" + getIntent().getStringExtra(POSITION));
            title.setTransitionName("buy_title" + getIntent().getStringExtra(POSITION));

        }

        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();
        // Requires the "coupon" extra to hold coupon JSON, since the result is used below without
        // a null check.
        TMCoupon coupon = gson.fromJson(getIntent().getStringExtra("coupon"), TMCoupon.class);

        if (coupon.getUrlForImage () != null && coupon.getUrlForImage().length() > 0) {

            // fit() scales the image to the measured size of specialImage. Both callbacks set the
            // flag, so a failed load still lets the postponed transition start.
            Picasso.get().load(coupon.getUrlForImage()).fit().centerCrop().into(specialImage, new Callback() {
                @Override
                public void onSuccess() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageHasLoaded = true;
                        startTransitionIfReady();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageHasLoaded = true;
                        startTransitionIfReady();
                    }
                }
            });
            // Badge and price are set only on this image branch; without an image, tag and price
            // keep their layout defaults.
            if (coupon.getBadge() != null && coupon.getBadge().length() > 0)
                tag.setText(coupon.getBadge());
            else {
                tag.setVisibility(View.INVISIBLE);
            }
            if (coupon.getItemPrice() != null && coupon.getItemPrice() > 0)
                price.setText("$" + Integer.toString(coupon.getItemPrice().intValue()));
            else {
                price.setVisibility(View.GONE);
            }
        }
        else {
            // Turns 17 dp into pixels with rounding: density 2.0 gives 17 × 2 + 0.5 = 34.5, cut to
            // 34 px, and density 3.0 gives 51 px.
            float scale = getResources().getDisplayMetrics().density;
            int pixels = (int) (17 * scale + 0.5f);
            specialImage.getLayoutParams().height = pixels;

            specialImage.setImageDrawable(new ColorDrawable(Color.parseColor("#191919")));
            // With nothing to load, the flag is set here and the transition is released at once.
            this.imageHasLoaded = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startTransitionIfReady();
            }
        }
        title.setText(coupon.getTitle());
        couponDescription.setText(coupon.getDetails());
        // The button shows only when it has a title, and a click handler is attached only when a
        // URL is also present.
        if (coupon.getButtonTitle() != null && coupon.getButtonTitle().length() > 0) {
            actionButton.setText(coupon.getButtonTitle());
            if (coupon.getButtonURL() != null && coupon.getButtonURL().length() > 0) {
                actionButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
						// Decodes the coupon again from the intent extra rather than using the one
						// from onCreate.
						Gson gson = new GsonBuilder ()
								.setLenient ()
								.addDeserializationExclusionStrategy (new SuperClassExclusionStrategy ())
								.addSerializationExclusionStrategy (new SuperClassExclusionStrategy ())
								.registerTypeAdapter (Date.class, new GsonUTCDateAdapter ())
								.create ();
						TMCoupon coupon = gson.fromJson (getIntent ().getStringExtra ("coupon"), TMCoupon.class);
						Intent i = new Intent(Intent.ACTION_VIEW);
						if (coupon.getButtonURL ().startsWith ("https://") || coupon.getButtonURL ().startsWith ("http://"))
							i.setData(Uri.parse(coupon.getButtonURL ()));
						else {
							// No scheme given, so default to http
							i.setData(Uri.parse("http://" + coupon.getButtonURL ()));
							i.setData(Uri.parse("http://" +  coupon.getButtonURL ()));
						}
						startActivity(i);

					}
				});
            }
        }
        else
            actionButton.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored header color on every resume. Color.parseColor throws
        // IllegalArgumentException if the stored string is not a color it can parse.
        SharedPreferences prefs = getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (prefs.contains("ColorCodeHeader")) {
            String colorCode = prefs.getString("ColorCodeHeader", null);
            if (colorCode != null) {
                this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorCode)));
                this.getWindow().setStatusBarColor(Color.parseColor(colorCode));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share item from R.menu.share to the options menu.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back, and share sends a link and logs it. Every path then returns the result of
     * the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        else if (item.getItemId() == R.id.mi_share) {
            HashMap<String, String> params = new HashMap<String, String>();
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                    .registerTypeAdapter(java.util.Date.class, new GsonUTCDateAdapter())
                    .create();
            TMCoupon coupon = gson.fromJson(getIntent().getStringExtra("coupon"), TMCoupon.class);
            // The share link carries only the coupon id under key "c": id 42 gives {c=42}, which
            // the inherited makeShareString turns into the shared text.
            params.put("c", Long.toString(coupon.getId()));
            shareContent(makeShareString(params), coupon.getName(), null);


            Bundle bundle = new Bundle();
            bundle.putString("object_type", "TMCoupon");
            // Logs with object_guid "TMCoupon:" plus the id, for example "TMCoupon:42".
            bundle.putString("object_guid", "TMCoupon:" + Long.toString(coupon.getId()));
            bundle.putString("object_name", coupon.getName());
            firebaseAnalytics.logEvent("share", bundle);

        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Only the image flag gates the release here. The callers are the two Picasso callbacks and
     * the no-image branch.
     */
    private void startTransitionIfReady () {
        if (this.imageHasLoaded) {
            this.startPostponedEnterTransition();
        }
    }

    @Override
    public void onInfoWindowClicked(int locationID) {

        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();
        // Requires the coupon to have a location, since getLocation() is dereferenced without a
        // check.
        TMCoupon coupon = gson.fromJson(getIntent().getStringExtra("coupon"), TMCoupon.class);
        addFragmentSlide(FuelbookLocationDetailsFragment.newInstance(coupon.getLocation ().getId (),
                coupon.getLocation ().hideFuelPrices(), false, true));

    }

    /**
     * Replaces everything under android.R.id.content and adds the change to the back stack, so
     * Back pops the details and restores the coupon screen with the reverse slide animations.
     */
    private void addFragmentSlide(Fragment fragment) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(android.R.id.content, fragment).commit();

    }
}
