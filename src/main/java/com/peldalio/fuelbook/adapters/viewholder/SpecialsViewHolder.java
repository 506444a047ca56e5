/*
 * Fills a specials row from a coupon: a wide image or a dark placeholder, an icon placed according
 * to whether an image exists, a coloured category label taken from the first market category, and
 * the distance, title and location texts. Two public methods fade the location, distance, category
 * and overlay out or in together over 150 ms, leaving the image, title and icon untouched. The
 * nested CouponType enum pairs constants with market-category names, but toView matches against
 * LiveMarketController.CouponType.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.peldalio.fuelbookshared.newmodel.TMMarketCategory;
import com.squareup.picasso.Picasso;

public class SpecialsViewHolder extends RecyclerView.ViewHolder {
	public ImageView 		image;
	TextView 				location;
	public TextView 		title;
	public ImageView 		icon;
	TextView 				category;
	TextView 				distance;
	public ImageView 		cellBG;
	View					overlay;
	
	public SpecialsViewHolder(View convertView) {
		super(convertView);

		this.image = (ImageView) itemView.findViewById(R.id.special_image);
		this.location = (TextView) itemView.findViewById(R.id.location);
		this.title = (TextView) itemView.findViewById(R.id.title);
		this.icon = (ImageView)itemView.findViewById(R.id.icon);
		this.category = (TextView) itemView.findViewById(R.id.category);
		this.distance = (TextView) itemView.findViewById(R.id.distance);
		this.cellBG = (ImageView) itemView.findViewById(R.id.cell_bg);
		this.overlay = itemView.findViewById(R.id.overlay);
	}

	public void toView(TMCoupon coupon) {
		
		// density converts dp to pixels, and the +0.5f rounds. For example, 20 dp at density 2.0
		// gives (int)40.5 = 40 px, and at density 1.5 gives (int)30.5 = 30 px.
		final float scale = itemView.getContext().getResources().getDisplayMetrics().density;
		int iconSize = (int) (20 * scale + 0.5f);
		// New LayoutParams are built on every bind, so placement rules from the coupon this
		// recycled holder showed before cannot carry over.
		RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(iconSize, iconSize);
		// A null or empty image URL counts as no image: the row gets a flat dark fill and the icon
		// is centred in the cell.
		if( coupon.getUrlForImage() == null || coupon.getUrlForImage().length() <= 0 ) {
			// A load still on its way for the coupon this holder showed before would replace the
			// placeholder.
			Picasso.get().cancelRequest(image);
			image.setImageDrawable(new ColorDrawable(Color.parseColor("#191919")));
			iconLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			icon.setLayoutParams(iconLayout);
		} else {
			// With an image, the icon sits horizontally centred, directly above the title.
			iconLayout.addRule(RelativeLayout.ABOVE, R.id.title);
			iconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			icon.setLayoutParams(iconLayout);

			// The image is resized to the screen width by 0.519 of that width, then
			// centre-cropped. On a 1080 px wide screen that is 1080 by (int)560.52 = 560 px.
			Picasso.get()
					.load(coupon.getUrlForImage())
					.resize(itemView.getContext().getResources().getDisplayMetrics().widthPixels,
							(int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * .519f))
					.centerCrop()
					.into(image);

		}

		// Only the first market category decides the label. A name that matches none of the
		// branches shows as "Other", like a coupon without categories.
		if( coupon.getMarketCategories().size() > 0 ) {
			TMMarketCategory marketCategory = coupon.getMarketCategories().get(0);
			// getMarketCategories and each category's name must be non-null, since size and equals
			// are called on them directly.
			if( marketCategory.getName().equals(LiveMarketController.CouponType.TRUCK.getMarketCategoryName())) {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.truck_special));
				this.category.setText("Truck Special");
				icon.setImageResource(R.drawable.icon_special_truck);
			} else if( marketCategory.getName().equals(LiveMarketController.CouponType.STORE.getMarketCategoryName())) {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.store_special));
				this.category.setText("Store Special");
				icon.setImageResource(R.drawable.icon_special_store);
			} else if( marketCategory.getName().equals(LiveMarketController.CouponType.SHOP.getMarketCategoryName())) {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.shop_special));
				this.category.setText("Shop Special");
				icon.setImageResource(R.drawable.icon_special_shop);
			} else if( marketCategory.getName().equals(LiveMarketController.CouponType.FOOD.getMarketCategoryName())) {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.food_special));
				this.category.setText("Food Special");
				icon.setImageResource(R.drawable.icon_special_food);
			} else if( marketCategory.getName().equals(LiveMarketController.CouponType.OTHER.getMarketCategoryName())) {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.other_special));
				this.category.setText("Other");
				icon.setImageResource(R.drawable.icon_special_other);
			} else {
				this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.other_special));
				this.category.setText("Other");
				icon.setImageResource(R.drawable.icon_special_other);
			}
		} else {
			this.category.setTextColor(itemView.getContext().getResources().getColor(R.color.other_special));
			this.category.setText("Other");
			icon.setImageResource(R.drawable.icon_special_other);
		}

		// getLocation must be non-null. The distance text arrives already formatted from
		// distanceAsString.
		distance.setText(coupon.getLocation().distanceAsString());
		title.setText(coupon.getName());
		location.setText(coupon.getLocation().getName());

	}
	
	public void alphaOutNonTransitioningElements() {
		doAlphaAnimation(1, 0);
	}
	
	public void alphaInNonTransitioningElements() {
		doAlphaAnimation(0, 1);
	}
	
	/**
	 * Each constant stores the market-category name it is built with, and getMarketCategoryName
	 * returns it unchanged.
	 */
	public enum CouponType {
	    TRUCK("Truck"),
	    STORE("Store"),
	    SHOP("Shop"),
	    FOOD("Food"),
	    ALL("..."),
	    OTHER("Misc");
	    private String _marketCategoryName;

	    CouponType( String name ) {
	    	_marketCategoryName = name;
	    }
	    public String getMarketCategoryName() { return _marketCategoryName; }
	}
	
	/**
	 * The four animators share one AnimatorSet, so they start together and run for the same 150
	 * ms. Each view first jumps to from.
	 */
	private void doAlphaAnimation( float from, float to ) {
		ObjectAnimator locationAnimator = ObjectAnimator.ofFloat(location, View.ALPHA, from, to);
		ObjectAnimator distanceAnimator = ObjectAnimator.ofFloat(distance, View.ALPHA, from, to);
		ObjectAnimator categoryAnimator = ObjectAnimator.ofFloat(category, View.ALPHA, from, to);
		ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, View.ALPHA, from, to);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(locationAnimator, distanceAnimator, categoryAnimator, overlayAnimator);
		animatorSet.setDuration(150);
		animatorSet.start();
	}
}
