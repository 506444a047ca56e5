/*
 * Binds a list of TMPrice entries to fuel stop rows, each showing price, savings, location, update
 * date, coupon styling and parking status. The constructor reads fixed flags from the context and
 * stored preferences: white-label, PFJ, and whether a discount program is saved. setFuelstops
 * replaces the data and refreshes the list. getView builds or reuses a LocationCell holder for
 * each row. It then picks one of several price layouts from the stop's hidden-price flag, the IFTA
 * sorting mode and the savings value.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;
import java.util.List;

import net.midario.khtoolbox.foundation.KHMath;

import timber.log.Timber;

public class FuelstopAdapter extends BaseAdapter {
    /**
     * Passed as the precision argument to every KHMath.getStringFromDouble call for prices and
     * savings, so all amounts in a row are formatted alike.
     */
    private static final int DECIMAL_PRECISION = 3;
    private static final String DEBUG = "FuelStopAdapter";

    /**
     * Stays null until setFuelstops runs; getCount and getFuelStopsCount treat null as an empty
     * list.
     */
    List<TMPrice> _fuelstops = null;
    /**
     * Defaults to DIESEL and is only read on the white-label path. Passing a null type to either
     * setter keeps the current value.
     */
    private TMFuelFilterType _fuelFilterType;
    private boolean _iftaSorting;
    /**
     * Read once in the constructor, so a discount program saved later is not seen until a new
     * adapter is built. Any non-null stored string counts, including an empty one.
     */
    private boolean hasCode;
    private boolean isPFJ;
    private boolean isWhiteLabel;

    /**
     * View holder stored as the row view's tag, so recycled rows reuse their looked-up child views
     * instead of searching again.
     */
    class LocationCell {
        RelativeLayout base;
        ImageView drilldownRegular;
        ImageView drilldownSpecial;
        ImageView parkingStatus;
        TextView name, price, location, highway, date, distance, inNetwork, ifta, estimateOnly,
                retailLeft, retailMiddle, retailRight, savingsLeft, savingsMiddle, savingsRight;
    }

    /**
     * ctx is cast to both WebRequestableContext and FBBaseActivity, so passing any other Context
     * throws ClassCastException here.
     */
    public FuelstopAdapter(Context ctx, boolean iftaSorting) {
        isWhiteLabel = ((WebRequestableContext)ctx).isWhiteLabel();
        isPFJ = ((FBBaseActivity)ctx).isPFJWhiteLabel();
        _iftaSorting = iftaSorting;
        _fuelFilterType = TMFuelFilterType.DIESEL;
        SharedPreferences settings = ctx.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        String discountProgram = settings.getString("DiscountProgram", null);
        hasCode = discountProgram != null;
    }

    public void setFuelstops(List<TMPrice> stops, TMFuelFilterType type, boolean iftaSorting) {
        if (type != null) _fuelFilterType = type;
        // A null list becomes empty, so getCount returns 0 rather than failing.
        if (stops == null) stops = new ArrayList<TMPrice>(0);
        // Shallow copy: later adds or removes on the caller's list do not change the rows, but the
        // TMPrice objects are shared.
        _fuelstops = new ArrayList<TMPrice>(stops);
        _iftaSorting = iftaSorting;
        notifyDataSetChanged();
    }

    /* Updates the filter settings without refreshing the list. */
    public void setFilterType(TMFuelFilterType type, boolean iftaSorting) {
        if (type != null) _fuelFilterType = type;
        _iftaSorting = iftaSorting;
    }

    public int getFuelStopsCount() {
        return (_fuelstops != null) ? _fuelstops.size() : 0;
    }

    @Override
    public int getCount() {
        return (_fuelstops != null) ? _fuelstops.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        // Returns null past the end of the list, so callers that index beyond getCount get no
        // element.
        if (index < getCount()) return _fuelstops.get(index);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setFuelstops calls.
        return position;
    }

    @Override
    public View getView(int index, View cellView, ViewGroup parent) {
        LocationCell cell;

        // A null cellView means the ListView has no recycled row, so the layout is inflated and
        // the holder is filled once. Otherwise the holder comes back from the tag.
        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cellView = inflater.inflate(R.layout.fuelstop_cell, parent, false);

            cell = new LocationCell();
            cell.base = (RelativeLayout) cellView.findViewById(R.id.cell_base);
            cell.drilldownRegular = (ImageView) cellView.findViewById(R.id.drilldown_icon);
            cell.drilldownSpecial = (ImageView) cellView.findViewById(R.id.drilldown_icon_special);
            cell.parkingStatus = (ImageView) cellView.findViewById(R.id.fuelstop_parking_status);
            cell.name = (TextView) cellView.findViewById(R.id.chain_name);
            cell.price = (TextView) cellView.findViewById(R.id.top_price_label);
            cell.location = (TextView) cellView.findViewById(R.id.cityAndState);
            cell.highway = (TextView) cellView.findViewById(R.id.highwayInfo);
            cell.date = (TextView) cellView.findViewById(R.id.refreshDate);
            cell.distance = (TextView) cellView.findViewById(R.id.distanceToStop);
            cell.inNetwork = (TextView) cellView.findViewById(R.id.inNetwork);
            cell.ifta = (TextView) cellView.findViewById(R.id.less_ifta_label);
            cell.retailLeft = (TextView) cellView.findViewById(R.id.topPriceLabelLeft);
            cell.retailMiddle = (TextView) cellView.findViewById(R.id.topPriceLabelMiddle);
            cell.retailRight = (TextView) cellView.findViewById(R.id.topPriceLabelRight);
            cell.savingsLeft = (TextView) cellView.findViewById(R.id.bottomPriceLabelLeft);
            cell.savingsMiddle = (TextView) cellView.findViewById(R.id.bottomPriceLabelMiddle);
            cell.savingsRight = (TextView) cellView.findViewById(R.id.bottomPriceLabelRight);
            cell.estimateOnly = (TextView) cellView.findViewById(R.id.estimatesWarning);

            // PFJ rows hide the parking icon as soon as they are created; the bind step below also
            // sets GONE on every reuse.
            if (isPFJ) {
                cell.parkingStatus.setVisibility(View.GONE);
            }

            cellView.setTag(cell);
        }
        else {
            cell = (LocationCell) cellView.getTag();
        }

        // The index comes from the ListView and is within getCount, so price is the stop at that
        // position and its location is read directly.
        TMPrice price = (TMPrice) getItem(index);
        TMLocation location = price.getFuelPriceLocation();

        cell.name.setText(location.getName());
        // Set on every bind whichever price layout is chosen, so the wording always matches
        // hasCode.
        if (hasCode) cell.estimateOnly.setText(R.string.estimates_only_code);
        else cell.estimateOnly.setText(R.string.estimates_only);

        // Stops with hidden prices show their rank instead of a price: index 0 gives "#1". The
        // middle labels read "Custom" and "Pricing" while the side labels and the in-network badge
        // are hidden.
        if (price.hideFuelPrices()) {
            cell.retailMiddle.setVisibility(View.VISIBLE);
            cell.savingsMiddle.setVisibility(View.VISIBLE);
            cell.price.setText("#" + (index + 1));
            cell.retailMiddle.setText("Custom");
            cell.savingsMiddle.setText("Pricing");
            cell.retailLeft.setVisibility(View.INVISIBLE);
            cell.savingsLeft.setVisibility(View.INVISIBLE);
            cell.retailRight.setVisibility(View.INVISIBLE);
            cell.savingsRight.setVisibility(View.INVISIBLE);
            cell.inNetwork.setVisibility(View.INVISIBLE);

            // Even with no price shown, the IFTA label and the orange or blue box still follow the
            // sorting mode, so the row's look stays consistent with the other rows.
            if (_iftaSorting) {
                cell.ifta.setVisibility(View.VISIBLE);
                cell.ifta.setText(R.string.fs_cell_less_ifta);
                cell.price.setBackgroundResource(R.drawable.top_price_orange_box);
            }
            else {
                cell.ifta.setVisibility(View.GONE);
                cell.price.setBackgroundResource(R.drawable.top_price_blue_box);
            }
        }
        else {
            // White-label builds read amount and savings for the selected fuel type; other builds
            // read the stop's default amount and savings.
            double fuelPrice = (!isWhiteLabel) ? price.getFuelPriceAmount() : price.getFuelPriceAmountForFuelType(_fuelFilterType);
            double savings = (!isWhiteLabel) ? price.getFuelPriceSavings() : price.getFuelPriceSavingsWithFuelType(_fuelFilterType);
            if (_iftaSorting) {
                cell.ifta.setVisibility(View.VISIBLE);
                cell.ifta.setText(R.string.fs_cell_less_ifta);
                cell.price.setBackgroundResource(R.drawable.top_price_orange_box);
                // In IFTA sorting the box shows the IFTA-reduced amount in place of fuelPrice, on
                // both white-label and other builds.
                double fuelPriceLessIFTA = price.getFuelPriceAmountLessIFTA();
                cell.price.setText("$" + KHMath.getStringFromDouble(fuelPriceLessIFTA, DECIMAL_PRECISION));
            }
            else {
                cell.price.setBackgroundResource(R.drawable.top_price_blue_box);
                cell.price.setText("$" + KHMath.getStringFromDouble(fuelPrice, DECIMAL_PRECISION));

                // On white-label builds the IFTA label is reused to show a per-fuel-type subtitle.
                // A null or empty subtitle hides the label.
                if (!isWhiteLabel) cell.ifta.setVisibility(View.GONE);
                else {
                    String subtitle = price.getLocationSubtitleForFuelType(_fuelFilterType);
                    if (subtitle != null && !subtitle.isEmpty()) {
                        cell.ifta.setText(subtitle);
                        cell.ifta.setVisibility(View.VISIBLE);
                    } else cell.ifta.setVisibility(View.GONE);
                }
            }

            Timber.d("savings is %f, requires update ? %s", savings, location.getRequiresFuelPriceUpdate());

            // Three savings cases, each setting all six price labels and the badge because
            // recycled rows keep their previous state. With a code, negative savings shows
            // "Updating Price". Savings above 0.001 shows retail and savings amounts. Anything
            // else shows "Retail Pricing". Example: savings of -0.1 with no code fails both tests
            // and falls to "Retail Pricing", as does 0.0005.
            if (savings < 0 && hasCode) {
                cell.retailMiddle.setVisibility(View.VISIBLE);
                cell.savingsMiddle.setVisibility(View.VISIBLE);
                cell.retailLeft.setVisibility(View.INVISIBLE);
                cell.savingsLeft.setVisibility(View.INVISIBLE);
                cell.retailRight.setVisibility(View.INVISIBLE);
                cell.savingsRight.setVisibility(View.INVISIBLE);
                cell.retailMiddle.setText("Updating");
                cell.savingsMiddle.setText("Price");
                cell.inNetwork.setVisibility(View.INVISIBLE);
            }
            else if (savings > 0.001) {
                cell.retailMiddle.setVisibility(View.INVISIBLE);
                cell.savingsMiddle.setVisibility(View.INVISIBLE);
                cell.retailLeft.setVisibility(View.VISIBLE);
                cell.savingsLeft.setVisibility(View.VISIBLE);
                cell.retailRight.setVisibility(View.VISIBLE);
                cell.savingsRight.setVisibility(View.VISIBLE);
                // Non-white-label builds use the model's own savings string; white-label builds
                // format the per-fuel-type savings value computed above.
                String savingsStr = (!isWhiteLabel) ? price.getFuelPriceSavingsAsString() : KHMath.getStringFromDouble(savings, DECIMAL_PRECISION);
                cell.savingsRight.setText("$" + savingsStr);
                String retailStr = KHMath.getStringFromDouble((!isWhiteLabel) ? price.getFuelPriceRetail() : price.getRetailFuelPriceForFuelType(_fuelFilterType), DECIMAL_PRECISION);
                cell.retailRight.setText("$" + retailStr);
                cell.inNetwork.setVisibility(View.VISIBLE);
            } else {
                cell.retailMiddle.setVisibility(View.VISIBLE);
                cell.savingsMiddle.setVisibility(View.VISIBLE);
                cell.retailLeft.setVisibility(View.INVISIBLE);
                cell.savingsLeft.setVisibility(View.INVISIBLE);
                cell.retailRight.setVisibility(View.INVISIBLE);
                cell.savingsRight.setVisibility(View.INVISIBLE);
                cell.retailMiddle.setText("Retail");
                cell.savingsMiddle.setText("Pricing");
                cell.inNetwork.setVisibility(View.INVISIBLE);
            }
        }

        cell.location.setText(location.getCity() + ", " + location.getState());
        // The empty-string prefix turns the value into text through string concatenation before it
        // is set.
        cell.highway.setText(""+location.getAddress());
        cell.distance.setText("" + location.distanceAsString());
        cell.date.setText(price.getStringDateForLastFuelPriceUpdate());
        cell.date.setTextColor(price.getColorForDate());

        // Stops with coupons switch to the orange background and the special drilldown icon. The
        // opposite icon is hidden each time because rows are reused.
        if (!location.hasCoupons()) {
            cell.base.setBackgroundResource(R.drawable.search_cell_blue);
            cell.drilldownRegular.setVisibility(View.VISIBLE);
            cell.drilldownSpecial.setVisibility(View.INVISIBLE);
        }
        else {
            cell.base.setBackgroundResource(R.drawable.search_cell_orange);
            cell.drilldownRegular.setVisibility(View.INVISIBLE);
            cell.drilldownSpecial.setVisibility(View.VISIBLE);
        }

        // The stored int is mapped to a TMParkingStatus. UNKNOWN hides the icon but keeps its
        // space with INVISIBLE; any other status loads that status's drawable.
        if (!isPFJ) {
            int statusId = location.getParkingStatus();
            TMParkingStatus parkingStatus = TMParkingStatus.getStatusForIntValue(statusId);
            if (parkingStatus == TMParkingStatus.UNKNOWN)
                cell.parkingStatus.setVisibility(View.INVISIBLE);
            else {
                cell.parkingStatus.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(cell.parkingStatus.getContext(), parkingStatus.getResourceId());
                cell.parkingStatus.setImageDrawable(drawable);
            }
        }
        else {
            // GONE removes the icon's space on PFJ builds, which differs from the INVISIBLE used
            // for an unknown status.
            cell.parkingStatus.setVisibility(View.GONE);
        }

        return cellView;
    }

}
