/*
 * Shows one coupon as a specials detail screen, decoding it from the "coupon" intent extra with a
 * lenient Gson that uses the superclass exclusion strategy and a UTC date adapter. The header
 * image is sized to 0.519 of the screen width, and the info block below it is pushed down by the
 * same amount. On Lollipop and newer the enter transition is postponed until both the image load
 * has ended and the decor view has reached its first pre-draw, whichever comes last. When the
 * coupon has a location, a route info child fragment is embedded, and its info-window callback
 * opens location details over the whole screen.
 */
package com.peldalio.fuelbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * Registered as the child fragment's listener in onCreate, so an info-window tap there reaches
 * onInfoWindowClicked.
 */
public class CouponInspectActivity extends FBBaseActivity implements RouteSearchInfoChildFragment.RouteSearchInfoChildFragmentListener {

	/**
	 * Intent extra keys. COUPON names the coupon JSON, read through the equal literal "coupon".
	 * POSITION is a string suffix for the shared-element transition names.
	 */
	public static final String COUPON = "coupon";
	public static final String POSITION = "pos";
	ImageView specialImage;
	TextView title, couponExpires, couponDescription, location;
    LinearLayout couponInfoHolder;

	/**
	 * startTransitionIfReady requires both flags. The image flag is set by the load callbacks or
	 * the no-image branch, and the decor flag by the one-shot pre-draw listener.
	 */
	private boolean imageHasLoaded = false;
	private boolean decorViewHasDrawn = false;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

        // Only the key's presence is tested. The theme is set before setContentView so the layout
        // inflates with it.
        if (this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE).contains("ColorCodeHeader"))
            setTheme(R.style.BlackTheme);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Holds the enter transition until startTransitionIfReady sees both flags true.
			this.postponeEnterTransition ();
			this.getWindow ().setBackgroundDrawable (new ColorDrawable (getResources ().getColor (R.color.black)));
            this.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            if (isPFJWhiteLabel()) {
                getSupportActionBar().setTitle("News");
            }
            else {
                getSupportActionBar().setTitle("Specials");
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The slide has no start delay. The shared image and title and the system bar
			// backgrounds are left out of it, so only the other views slide up.
			Slide slide = new Slide (Gravity.BOTTOM);
			slide.excludeTarget (R.id.special_image, true);
			slide.excludeTarget (R.id.title, true);
			slide.excludeTarget (findViewById (android.R.id.statusBarBackground), true);
			slide.excludeTarget (findViewById (android.R.id.navigationBarBackground), true);
			this.getWindow ().setEnterTransition (slide);
			this.getWindow ().setSharedElementsUseOverlay (true);

		}
		this.setContentView (R.layout.fragment_live_market_specials);

		specialImage = (ImageView) findViewById (R.id.special_image);
		location = (TextView) findViewById (R.id.location);
		title = (TextView) findViewById (R.id.title);
		couponExpires = (TextView) findViewById (R.id.coupon_expires);
		couponDescription = (TextView) findViewById (R.id.coupon_description);
        couponInfoHolder = (LinearLayout) findViewById (R.id.coupon_info_holder);

		// Shared-element transitions pair views by name, so the POSITION suffix is added; POSITION
		// "3" gives "special_image3" and "title3".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra(POSITION)) {
			specialImage.setTransitionName("special_image" + getIntent().getStringExtra(POSITION));
			title.setTransitionName("title" + getIntent().getStringExtra(POSITION));

		}

		Gson gson = new GsonBuilder ()
				.setLenient ()
				.addDeserializationExclusionStrategy (new SuperClassExclusionStrategy ())
				.addSerializationExclusionStrategy (new SuperClassExclusionStrategy ())
				.registerTypeAdapter (java.util.Date.class, new GsonUTCDateAdapter ())
				.create ();
		// Requires the "coupon" extra to hold coupon JSON; the result is used without a null
		// check.
		TMCoupon coupon = gson.fromJson (getIntent ().getStringExtra ("coupon"), TMCoupon.class);

        if (coupon.getUrlForImage () != null && coupon.getUrlForImage ().length () > 0) {

            // Image height is a fixed fraction of the screen width
            specialImage.getLayoutParams ().height = (int) ((float)getResources ().getDisplayMetrics ().widthPixels * .519f);
            // Loads the image at exactly the view's size. A 1080 px wide screen gives 1080 × 0.519
            // = 560.52, cast to 560, so the image is resized to 1080 × 560 and center-cropped to
            // fill it.
            Picasso.get ().load (coupon.getUrlForImage ()).resize(getResources ().getDisplayMetrics ().widthPixels, (int) ((float) getResources ().getDisplayMetrics ().widthPixels * .519f)).centerCrop ().into (specialImage, new Callback () {
                @Override
                public void onSuccess () {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageHasLoaded = true;
                        startTransitionIfReady ();
                    }
                }

                @Override
                public void onError (Exception e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageHasLoaded = true;
                        startTransitionIfReady ();
                    }
                }
            });
            // The cast requires couponInfoHolder's parent to be a RelativeLayout. Its top margin
            // equals the image height, 560 px in the example above, so the text begins under the
            // image.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) couponInfoHolder.getLayoutParams();
            params.setMargins(0,(int) ((float)getResources ().getDisplayMetrics ().widthPixels * .519f),0,0);
            couponInfoHolder.setLayoutParams(params);
        }
        else {
            float scale = getResources().getDisplayMetrics().density;
            // Converts 17 dp to pixels with rounding: density 2.0 gives 34.5, cut to 34 px.
            int pixels = (int) (17 * scale + 0.5f);
            specialImage.getLayoutParams().height = pixels;
            specialImage.setImageDrawable(null);
            // Only the image flag is set here; the transition still waits for the pre-draw
            // listener.
            this.imageHasLoaded = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startTransitionIfReady();
            }
        }
		title.setText (coupon.getName ());
		couponDescription.setText (coupon.getDetails ());
		// Shows the text from getTimeExpiresString after the "Expires: " label.
		couponExpires.setText (String.format ("Expires: %s", coupon.getTimeExpiresString ()));

		// Fires once before the first frame. It unregisters itself first so later frames do not
		// call it again, and returning true lets that frame draw.
		this.getWindow ().getDecorView ().getViewTreeObserver ().addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener () {
			@Override
			public boolean onPreDraw () {
				getWindow ().getDecorView ().getViewTreeObserver ().removeOnPreDrawListener (this);
				decorViewHasDrawn = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					startTransitionIfReady ();
				}
				return true;
			}
		});

		// Embeds route info only when the coupon has a location. This activity is set as the
		// listener so the fragment's info-window click comes back here.
		if (coupon.getLocation() != null) {
			RouteSearchInfoChildFragment infoFrag = RouteSearchInfoChildFragment.newInstance(this, coupon.getLocation());
			infoFrag.setListener(this);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.child_frag_holder, infoFrag)
					.commit();
		}

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored header color on each resume. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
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
        // Adds the share item from R.menu.share.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back, and share sends a link and logs it. Every path returns the base class
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        else if (item.getItemId() == R.id.mi_share) {
            HashMap<String, String> params = new HashMap<String, String>();
            Gson gson = new GsonBuilder ()
                    .setLenient ()
                    .addDeserializationExclusionStrategy (new SuperClassExclusionStrategy ())
                    .addSerializationExclusionStrategy (new SuperClassExclusionStrategy ())
                    .registerTypeAdapter (java.util.Date.class, new GsonUTCDateAdapter ())
                    .create ();
            TMCoupon coupon = gson.fromJson (getIntent ().getStringExtra ("coupon"), TMCoupon.class);
            // The link carries only the id under "c": id 42 gives {c=42}, which the inherited
            // makeShareString turns into the shared text.
            params.put("c", Long.toString(coupon.getId()));
            shareContent(makeShareString(params), coupon.getName(), null);

            Bundle bundle = new Bundle();
            bundle.putString("object_type", "TMCoupon");
            // object_guid joins the type and the id, for example "TMCoupon:42".
            bundle.putString("object_guid", "TMCoupon:" + Long.toString(coupon.getId()));
            bundle.putString("object_name", coupon.getName());
            firebaseAnalytics.logEvent("share", bundle);

        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Builds a send intent with the coupon name as subject and its details as body, and shows it
	 * through a chooser with an empty title.
	 */
	private void doShare () {
		Intent shareIntent = new Intent (Intent.ACTION_SEND);
		shareIntent.setType ("plain/text");
		Gson gson = new GsonBuilder ()
				.setLenient ()
				.addDeserializationExclusionStrategy (new SuperClassExclusionStrategy ())
				.addSerializationExclusionStrategy (new SuperClassExclusionStrategy ())
				.registerTypeAdapter (java.util.Date.class, new GsonUTCDateAdapter ())
				.create ();
		TMCoupon coupon = gson.fromJson (getIntent ().getStringExtra ("coupon"), TMCoupon.class);
		shareIntent.putExtra (Intent.EXTRA_SUBJECT, coupon.getName ());
		shareIntent.putExtra (Intent.EXTRA_TEXT, coupon.getDetails ());
		startActivity (Intent.createChooser (shareIntent, ""));
	}

	/**
	 * Both conditions must hold. Whichever of the image load and the first pre-draw finishes last
	 * releases the transition.
	 */
	private void startTransitionIfReady () {
		if (this.imageHasLoaded && this.decorViewHasDrawn) {
			this.startPostponedEnterTransition();

		}
	}

    @Override
    public void onInfoWindowClicked(int locationID) {

        Gson gson = new GsonBuilder ()
                .setLenient ()
                .addDeserializationExclusionStrategy (new SuperClassExclusionStrategy ())
                .addSerializationExclusionStrategy (new SuperClassExclusionStrategy ())
                .registerTypeAdapter (java.util.Date.class, new GsonUTCDateAdapter ())
                .create ();
        // Requires the coupon to have a location, since getLocation() is dereferenced without a
        // check.
        TMCoupon coupon = gson.fromJson (getIntent ().getStringExtra ("coupon"), TMCoupon.class);
        addFragmentSlide(FuelbookLocationDetailsFragment.newInstance(coupon.getLocation ().getId (),
                coupon.getLocation ().hideFuelPrices(), false, true));

    }

    /**
     * Replaces all of android.R.id.content and adds the change to the back stack, so Back pops the
     * details and restores this screen with the reverse animations.
     */
    private void addFragmentSlide(Fragment fragment) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(android.R.id.content, fragment).commit();
    }
}
