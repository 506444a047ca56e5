/*
 * Binds a coupon's title, image, badge and price into a list row, and fades the overlay and price
 * in or out together over 150 ms. toViews fills every view from the coupon, while
 * hideNonTransitioningElements and showNonTransitioningElements run the same fade in opposite
 * directions. The image, title and tag are never faded.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.squareup.picasso.Picasso;

public class LiveMarketFeedBuyViewHolder extends TMCouponViewHolder {
	
	
	private View 			overlay;
	public ImageView 		image;
	public TextView 		buyTitle;
	private TextView 		price;
	public TextView 		tag;
	
	
	public LiveMarketFeedBuyViewHolder(View convertView) {
		super(convertView);
		
        image = (ImageView) itemView.findViewById(R.id.image);
        buyTitle = (TextView) itemView.findViewById(R.id.buy_title);
        price = (TextView) itemView.findViewById(R.id.price);
        tag = (TextView) itemView.findViewById(R.id.tag);
        overlay = itemView.findViewById(R.id.overlay);
    }

	
	public void toViews(TMCoupon coupon) {
		buyTitle.setText(coupon.getTitle());

		// Picasso loads the image into the view asynchronously, scaling it with fit and centerCrop
		// so it fills the view's bounds without distortion.
		Picasso.get()
				.load(coupon.getUrlForImage())
				.fit()
				.centerCrop()
				.into(image);
        
		if( coupon.getBadge() != null ) {
			tag.setVisibility(View.VISIBLE);
			tag.setText(coupon.getBadge());
		} else {
			// A missing badge makes the tag INVISIBLE, so it keeps its space in the row, while a
			// missing price below uses GONE and frees its space.
			tag.setVisibility(View.INVISIBLE);
		}
		
		// The price shows only when it is present and above zero. intValue keeps only the whole
		// part, so a price of 12.99 would read "$12".
		if( coupon.getItemPrice() != null && coupon.getItemPrice() > 0 ) {
			price.setText("$"+Integer.toString(coupon.getItemPrice().intValue()));
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility( View.GONE );
		}
	}
	
	public void hideNonTransitioningElements() {
		alphaNonTransitioningElements(1,0);
	}
	
	public void showNonTransitioningElements() {
		alphaNonTransitioningElements(0,1);
	}
	
	/**
	 * ofFloat with two values jumps each view to from at the start, so the fade always begins
	 * there, whatever alpha the view had.
	 */
	private void alphaNonTransitioningElements( float from, float to ) {
		ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, View.ALPHA, from, to);
		
		ObjectAnimator priceAnimator = ObjectAnimator.ofFloat(price, View.ALPHA, from, to);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(overlayAnimator, priceAnimator);
		animatorSet.setDuration(150);
		animatorSet.start();
	}
}
