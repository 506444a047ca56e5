/*
 * Shows one fuel stop from the route search results as a tappable info card. Each static factory
 * turns a price object, from either of two price model packages, into an argument Bundle.
 * onCreateView looks up the views, and argumentsToView fills them from that Bundle. updateViews
 * sends a new price through the same Bundle path without recreating the fragment. A tap reports
 * the stored result position to a listener that the host sets with setListener, and a flag lets
 * the host suppress fragment transition animations.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.squareup.picasso.Picasso;

import net.midario.khtoolbox.foundation.KHMath;

import timber.log.Timber;

public class RouteSearchInfoChildFragment extends Fragment {
    /**
     * Bundle keys shared by both priceToBundle overloads and argumentsToView, so a key must be
     * written and read under the same constant.
     */
    private static final String POSITION = "position";
    private static final String NAME = "name";
    private static final String CHAIN_IMG = "chainImg";
    private static final String LOCATION = "location";
    private static final String DIRECTIONS = "directions";
    private static final String DISTANCE = "distance";
    private static final String PRICE = "price";
    private static final String SAVINGS = "savings";
    private static final String RETAIL = "retail";
    private static final String DATE = "date";
    private static final String DATE_COLOR = "dateColor";
    private static final String IS_LESS_IFTA = "isLessIfta";
    private static final String HAS_CODE = "hasCode";
    /**
     * Number of decimal places passed to KHMath.getStringFromDouble for the price, retail and
     * savings amounts.
     */
    private static final int DECIMAL_PRECISION = 3;

    private RelativeLayout infoWindow;
    private ImageView logo;
    private TextView name;
    private TextView location;
    private TextView directions;
    private TextView distance;
    private TextView price;
    private TextView lessIfta;
    private TextView retail;
    private TextView savings;
    private TextView date;
    private TextView estimatesOnly;
    /**
     * Index of this result, reported on click; it is reloaded from arguments in onCreateView and
     * again by each argumentsToView call.
     */
    private int position;
    private RouteSearchInfoChildFragmentListener listener;
    private boolean mNeedToAvoidAnimation = false;
    TMFuelFilterType fuelFilterType;


    /**
     * Host callback that receives the position of the tapped card.
     */
    public interface RouteSearchInfoChildFragmentListener {
        void onInfoWindowClicked(int position);
    }

    /**
     * Builds the Bundle right away, so a null context leaves out DATE and HAS_CODE, and the card
     * then shows no date text and the plain estimates message.
     */
    public static RouteSearchInfoChildFragment newInstance(Context context, TMPrice price, boolean isLessIfta, int position) {
        RouteSearchInfoChildFragment routeSearchInfoChildFragment = new RouteSearchInfoChildFragment();
        routeSearchInfoChildFragment.setArguments(priceToBundle(context, price, position, isLessIfta));
        return routeSearchInfoChildFragment;
    }

    /**
     * This overload stores neither POSITION nor IS_LESS_IFTA, so position reads as Bundle's
     * default 0 and the price is drawn white with the less-IFTA label hidden.
     */
    public static RouteSearchInfoChildFragment newInstance(Context context, com.peldalio.fuelbookshared.newmodel.TMPrice price) {
        RouteSearchInfoChildFragment routeSearchInfoChildFragment = new RouteSearchInfoChildFragment();
        routeSearchInfoChildFragment.setArguments(priceToBundle(context, price));
        return routeSearchInfoChildFragment;
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_results_info_window, container, false);
        infoWindow = (RelativeLayout) view.findViewById(R.id.info_window);
        // The click handler reads the position field when the tap happens, so a later updateViews
        // that changes the position is reported correctly.
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInfoWindowClicked(position);
                }
            }
        });
        logo = (ImageView) view.findViewById(R.id.logo);
        name = (TextView) view.findViewById(R.id.name);
        location = (TextView) view.findViewById(R.id.location);
        directions = (TextView) view.findViewById(R.id.directions);
        distance = (TextView) view.findViewById(R.id.distance);
        price = (TextView) view.findViewById(R.id.price);
        lessIfta = (TextView) view.findViewById(R.id.less_ifta);
        retail = (TextView) view.findViewById(R.id.retail);
        savings = (TextView) view.findViewById(R.id.savings);
        date = (TextView) view.findViewById(R.id.date);
        // Also set inside argumentsToView; reading it here keeps position valid even if the
        // isAdded guard skips binding.
        position = getArguments().getInt(POSITION);
        estimatesOnly = (TextView) view.findViewById(R.id.estimates_only);
        argumentsToView(getArguments());
        return view;
    }

    private void argumentsToView(Bundle args) {
        // Binding runs only while the fragment is attached, so updateViews calls made at any other
        // time are ignored.
        if (isAdded() && !isDetached()) {
            name.setText(args.getString(NAME));
            location.setText(args.getString(LOCATION));
            directions.setText(args.getString(DIRECTIONS));
            // Wraps the distance text in parentheses, so a distanceAsString value of 5 mi is shown
            // as (5 mi).
            distance.setText(String.format("(%s)", args.getString(DISTANCE)));
            price.setText(args.getString(PRICE));
            // Both branches set the color and the visibility, so a rebind through updateViews
            // never keeps the less-IFTA styling from an earlier price.
            if (args.getBoolean(IS_LESS_IFTA)) {
                price.setTextColor(getResources().getColor(R.color.routing_less_ifta_orange));
                lessIfta.setVisibility(View.VISIBLE);
            } else {
                price.setTextColor(getResources().getColor(R.color.white));
                lessIfta.setVisibility(View.GONE);
            }
            // RETAIL and SAVINGS exist only when priceToBundle found savings above 0.001, so these
            // rows are hidden for prices without savings.
            if (args.containsKey(RETAIL)) {
                retail.setText(args.getString(RETAIL));
                retail.setVisibility(View.VISIBLE);
            } else {
                retail.setVisibility(View.GONE);
            }
            if (args.containsKey(SAVINGS)) {
                String colorText = args.getString(SAVINGS);
                SpannableStringBuilder spannable = new SpannableStringBuilder(colorText);
                // Index 8 is the length of the Savings prefix, so in a string such as Savings
                // $0.125 only the $0.125 part gets the color span.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#44AA44")), 8, args.getString(SAVINGS).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                savings.setText(spannable);
                savings.setVisibility(View.VISIBLE);
            } else {
                savings.setVisibility(View.GONE);
            }
            date.setText(args.getString(DATE));
            // A black value leaves the TextView's current color unchanged instead of setting it,
            // so the color from the layout or from an earlier bind stays.
            if (args.getInt(DATE_COLOR) != Color.BLACK) {
                date.setTextColor(args.getInt(DATE_COLOR));
            }
            // A missing or empty URL skips the Picasso load, so the ImageView keeps whatever image
            // it already shows.
            if (args.getString(CHAIN_IMG, null) != null && !args.getString(CHAIN_IMG).isEmpty()) {
                Picasso.get().load(args.getString(CHAIN_IMG)).into(logo);
            }

            // HAS_CODE is true when a DiscountProgram string is stored in the fuelbook
            // preferences, and it selects which estimates notice is shown.
            if (args.getBoolean(HAS_CODE)) {
                estimatesOnly.setText(R.string.estimates_only_code);
            } else {
                estimatesOnly.setText(R.string.estimates_only);
            }
            position = args.getInt(POSITION);
        }
    }

    /**
     * Rebinds the existing views from a new Bundle but does not replace the fragment arguments, so
     * a later view recreation shows the original price again.
     */
    public void updateViews(TMPrice price, int position, boolean isLessIfta) {
        argumentsToView(priceToBundle(getContext(), price, position, isLessIfta));
    }

    private static Bundle priceToBundle(Context context, TMPrice price, int position, boolean isLessIfta) {
        TMLocation theLocation = price.getFuelPriceLocation();
        Bundle theBundle = new Bundle();
        theBundle.putString(NAME, theLocation.getName());
        theBundle.putInt(POSITION, position);
        theBundle.putString(CHAIN_IMG, theLocation.getChain().getURLForMapPin());
        theBundle.putString(LOCATION, String.format("%s, %s", theLocation.getCity(), theLocation.getState()));
        theBundle.putString(DIRECTIONS, theLocation.getAddress());
        theBundle.putString(DISTANCE, theLocation.distanceAsString());
        try {
            boolean hideRankings = FuelbookApp.getInstance().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).getBoolean("hideRankings", false);
            // With prices hidden and hideRankings set, the price text is empty; with prices hidden
            // otherwise, it shows the one-based rank, so position 0 gives Rank #1. Otherwise it
            // shows the amount to three decimals, using the less-IFTA amount when isLessIfta is
            // true.
            if (price.hideFuelPrices()) {
                if (hideRankings) {
                    theBundle.putString(PRICE, "");
                } else {
                    theBundle.putString(PRICE, String.format("Rank #%d", position + 1));
                }
            } else {
                theBundle.putString(PRICE, String.format("$%s", KHMath.getStringFromDouble(isLessIfta ? price.getFuelPriceAmountLessIFTA() : price.getFuelPriceAmount(), DECIMAL_PRECISION)));
                // The 0.001 threshold treats zero or near-zero savings as none, so neither the
                // retail line nor the savings line is added.
                if (price.getFuelPriceSavings() > 0.001) {
                    theBundle.putString(RETAIL, String.format("Retail $%s", KHMath.getStringFromDouble(price.getFuelPriceRetail(), DECIMAL_PRECISION)));
                    theBundle.putString(SAVINGS, String.format("Savings $%s", KHMath.getStringFromDouble(price.getFuelPriceSavings(), DECIMAL_PRECISION)));
                }
            }
        }catch (Exception e){
            Timber.e(e.getMessage());
        }
        theBundle.putBoolean(IS_LESS_IFTA, isLessIfta);
        // Both DATE and HAS_CODE need a context here, which updateViews supplies through
        // getContext.
        if (context != null) {
            theBundle.putString(DATE, price.getStringDateForLastFuelPriceUpdate());
            theBundle.putBoolean(HAS_CODE, !(context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE).getString("DiscountProgram", null) == null));
        }
        // DATE_COLOR is stored whether or not a context is given, so the date color rule in
        // argumentsToView always has a value to check.
        theBundle.putInt(DATE_COLOR, price.getColorForDate());
        return theBundle;
    }

    private static Bundle priceToBundle(Context context, com.peldalio.fuelbookshared.newmodel.TMPrice price) {
        com.peldalio.fuelbookshared.newmodel.TMLocation theLocation = price.getFuelPriceLocation();
        Bundle theBundle = new Bundle();
        theBundle.putString(NAME, theLocation.getName());
        // The newer location model may lack a chain or a pin URL; in that case CHAIN_IMG is
        // omitted and the logo is left untouched.
        if(theLocation.getChain()!=null && theLocation.getChain().getURLForMapPin()!=null) {
            theBundle.putString(CHAIN_IMG, theLocation.getChain().getURLForMapPin());
        }
        theBundle.putString(LOCATION, String.format("%s, %s", theLocation.getCity(), theLocation.getState()));
        theBundle.putString(DIRECTIONS, theLocation.getAddress());
        theBundle.putString(DISTANCE, theLocation.distanceAsString());
        try {
            // Hidden prices here always give an empty string, and no rank is shown, because this
            // overload has no position.
            if (price.hideFuelPrices()) {
                theBundle.putString(PRICE, "");
            } else {
                theBundle.putString(PRICE, String.format("$%s", KHMath.getStringFromDouble(price.getFuelPriceAmount(), DECIMAL_PRECISION)));
                if (price.getFuelPriceSavings() > 0.001) {
                    theBundle.putString(RETAIL, String.format("Retail $%s", KHMath.getStringFromDouble(price.getFuelPriceRetail(), DECIMAL_PRECISION)));
                    theBundle.putString(SAVINGS, String.format("Savings $%s", KHMath.getStringFromDouble(price.getFuelPriceSavings(), DECIMAL_PRECISION)));
                }
            }
        }catch (Exception e){
            Timber.e(e.getMessage());
        }
        theBundle.putString(DATE, price.getStringDateForLastFuelPriceUpdate());
        theBundle.putInt(DATE_COLOR, price.getColorForDate());
        // context is dereferenced without a null check, so this overload needs a non-null context.
        theBundle.putBoolean(HAS_CODE, !(context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE).getString("DiscountProgram", null) == null));
        return theBundle;
    }


    public void setListener(RouteSearchInfoChildFragmentListener listener) {
        this.listener = listener;
    }

    public void setNeedToAvoidAnimation(boolean needToAvoidAnimation) {
        mNeedToAvoidAnimation = needToAvoidAnimation;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An anonymous Animation with no transformation replaces the default transition while the
        // host has set the flag.
        if (mNeedToAvoidAnimation) {
            return new Animation() {
            };
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    void setFuelFilterType(TMFuelFilterType fuelFilterType) {
        this.fuelFilterType = fuelFilterType;
    }
}
