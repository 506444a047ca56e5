/*
 * Shows coupons in rows pairing a location panel with a coupon panel and an image loaded by
 * Picasso. getView attaches two shared click listeners once per inflated row and refreshes their
 * view tags on every bind. A coupon tap records a hit with TMWebService and opens a full-screen
 * detail dialog. A location tap passes the tagged location to ILiveMarketAdapterListener.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.midario.khtoolbox.utility.KHImageCache;

public class LiveMarketAdapter extends BaseAdapter {

    /**
     * Implemented by the host to react when a row's location panel is tapped.
     */
    public interface ILiveMarketAdapterListener {
        void onLocationClicked(TMLocation location);
    }

    private static class Holder {
        View _couponButton;
        TextView _couponExpiration;
        ImageView _couponImage;
        TextView _couponText;
        TextView _distance;
        TextView _locationAddress;
        View _locationButton;
        TextView _locationName;
        ImageView _verticalTextImage;
    }

    private Activity _activity;
    /**
     * Held by reference, so any change the caller makes to this list is seen on the next refresh.
     */
    private ArrayList<TMCoupon> _coupons;
    private KHImageCache _imageCache;
    private ILiveMarketAdapterListener liveMarketAdapterListener;

    public LiveMarketAdapter(Activity activity, ArrayList<TMCoupon> coupons, ILiveMarketAdapterListener adapterListener) {
        _activity = activity;
        _coupons = coupons;
        _imageCache = new KHImageCache(activity, this);
        liveMarketAdapterListener = adapterListener;
    }

    @Override
    public int getCount() {
        int count = 0;

        // A null coupon list counts as empty, so the list shows no rows.
        if (_coupons != null) count = _coupons.size();

        return count;
    }

    @Override
    public Object getItem(int position) {
        if (_coupons != null) return _coupons.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        View view = convertView;
        // Coupon and location are read before the view is prepared, and every location field below
        // is used without a null check.
        TMCoupon coupon = _coupons.get(position);
        TMLocation location = coupon.getLocation();

        if (view == null) {
            view = LayoutInflater.from(_activity).inflate(R.layout.lm_row, parent, false);
            holder = new Holder();

            holder._locationButton = view.findViewById(R.id.lm_location_information);
            holder._verticalTextImage = (ImageView) view.findViewById(R.id.lm_vertical_text_image);
            holder._distance = (TextView) view.findViewById(R.id.lm_row_distance_text);
            holder._locationName = (TextView) view.findViewById(R.id.lm_row_top_text);
            holder._locationAddress = (TextView) view.findViewById(R.id.lm_row_bottom_text);
            holder._couponButton = view.findViewById(R.id.lm_coupon);
            holder._couponImage = (ImageView) view.findViewById(R.id.lm_coupon_image);
            holder._couponText = (TextView) view.findViewById(R.id.lm_coupon_top_text);
            holder._couponExpiration = (TextView) view.findViewById(R.id.lm_coupon_bottom_text);

            // Listeners are set only when a row is inflated. The data they act on comes from the
            // tags refreshed on every bind, so a recycled row dispatches its current coupon.
            holder._locationButton.setOnClickListener(_locationListener);
            holder._couponButton.setOnClickListener(_couponListener);
            view.setTag(holder);
        }else {
            holder = (Holder) view.getTag();
        }

        // The vertical image depends only on the first market category, as chosen by
        // getImageResource.
        holder._verticalTextImage.setImageResource(getImageResource(coupon.getMarketCategories()));
        holder._distance.setText(location.distanceAsString());
        holder._locationName.setText(location.getName());
        holder._locationAddress.setText(location.getCity()+", "+location.getState()+", "+location.getAddress());
        holder._couponText.setText(coupon.getName());
        holder._couponExpiration.setText("Expires: "+ coupon.getTimeExpires());
        String urlForImage = coupon.getUrlForImage();

        // A null or empty URL hides the image with INVISIBLE, keeping the row's layout. Otherwise
        // Picasso loads it, fitted and center-cropped into the view.
        if (urlForImage == null || urlForImage.length() <= 0) {
            holder._couponImage.setVisibility(View.INVISIBLE);
        } else {
            Picasso.get().load(coupon.getUrlForImage()).fit().centerCrop().into(holder._couponImage);
            holder._couponImage.setVisibility(View.VISIBLE);
        }

        // The tags are set on every bind so the shared listeners read this row's coupon and
        // location rather than stale ones from a recycled view.
        holder._couponButton.setTag(coupon);
        holder._locationButton.setTag(location);

        return view;
    }

    /**
     * Only the first category's name is compared with the CouponType category names. A null or
     * empty list, or a name with no match, gives vertical_other. Example: categories named for
     * TRUCK then FOOD give vertical_truck.
     */
    private int getImageResource(ArrayList<TMMarketCategory> market_category) {
        int id = R.drawable.vertical_other;
        String market_category_name;

        if (market_category != null && market_category.size() >= 1) {
            market_category_name = market_category.get(0).getName();

            if (market_category_name.equals(LiveMarketController.CouponType.FOOD.getMarketCategoryName())) {
                id = R.drawable.vertical_food;
            } else if (market_category_name.equals(LiveMarketController.CouponType.SHOP.getMarketCategoryName())) {
                id = R.drawable.vertical_shop;
            } else if (market_category_name.equals(LiveMarketController.CouponType.STORE.getMarketCategoryName())) {
                id = R.drawable.vertical_store;
            } else if (market_category_name.equals(LiveMarketController.CouponType.TRUCK.getMarketCategoryName())) {
                id = R.drawable.vertical_truck;
            }
        }

        return id;
    }

    private View.OnClickListener _couponListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TMCoupon coupon = (TMCoupon) view.getTag();

            if (coupon != null) {

                // The hit is sent on every tap, before the dialog is built.
                TMWebService.performCouponHit(_activity, coupon.getId());

                /*
                 * Coupon Info
                 */
                final Dialog dialog = new Dialog(_activity, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.coupon_dialog_popup);
                // Applied after setContentView so the dialog window fills the screen in both
                // directions.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView expires = (TextView) dialog.findViewById(R.id.coupon_expires);
                expires.setText(String.format("Expires: %s", coupon.getTimeExpires()));

                TextView location = (TextView) dialog.findViewById(R.id.coupon_location);
                location.setText(coupon.getLocation().getName());

                TextView description = (TextView) dialog.findViewById(R.id.coupon_description);
                description.setText(coupon.getDetails());

                TextView name = (TextView) dialog.findViewById(R.id.coupon_name);
                name.setText(coupon.getName());

                ImageView couponImage = (ImageView) dialog.findViewById(R.id.couponImage);

                String urlForImage = coupon.getUrlForImage();

                // Unlike the row, the dialog removes the image's space with GONE when there is no
                // URL.
                if (urlForImage == null || urlForImage.length() <= 0) {
                    couponImage.setVisibility(View.GONE);
                } else {
                    Picasso.get().load(coupon.getUrlForImage()).fit().centerCrop().into(couponImage);
                }

                Button closeButton = (Button) dialog.findViewById(R.id.coupon_button);

                // Before dismissing, the close handler clears the image view's drawable and
                // detaches the drawable's callback, so neither the view nor the drawable keeps a
                // reference to the other.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            ImageView couponImage = (ImageView) dialog.findViewById(R.id.couponImage);
                            if (couponImage != null) {
                                Drawable couponDrawable = couponImage.getDrawable();
                                if (couponDrawable != null) {
                                    couponImage.setImageDrawable(null);
                                    couponDrawable.setCallback(null);
                                }
                            }
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        }
    };

    private View.OnClickListener _locationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TMLocation location = (TMLocation) view.getTag();

            // With no listener set, location taps do nothing.
            if (location != null && liveMarketAdapterListener != null) {
                liveMarketAdapterListener.onLocationClicked(location);
            }
        }
    };

}
