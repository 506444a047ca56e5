/*
 * Binds a video coupon into a list row: its title, a preview frame of its video loaded into
 * screenCap, a badge tag and a whole-dollar price. The badge and price rules match the buy row,
 * but this row has no overlay and no fade animation.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.squareup.picasso.Picasso;

public class LiveMarketFeedVideoViewHolder extends TMCouponViewHolder {
	public TextView 		videoTitle;
	private TextView 		price;
	public TextView 		tag;
	private ImageView 		screenCap;
	

	public LiveMarketFeedVideoViewHolder(View convertView) {
		super(convertView);
		
        videoTitle = (TextView) itemView.findViewById(R.id.video_title);
        screenCap = (ImageView) itemView.findViewById(R.id.screen_cap);
        price = (TextView) itemView.findViewById(R.id.price);
        tag = (TextView) itemView.findViewById(R.id.tag);
    }
	
	public void toViews(TMCoupon coupon) {
		videoTitle.setText(coupon.getTitle());

		// The coupon must have a video, since its preview URL is read directly. Picasso fits and
		// centre-crops the frame into screenCap.
		Picasso.get()
				.load(coupon.getVideo().getStringURLForImagePreview())
				.fit()
				.centerCrop()
				.into(screenCap);

		if( coupon.getBadge() != null ) {
			tag.setVisibility(View.VISIBLE);
			tag.setText(coupon.getBadge());
		} else {
			tag.setVisibility(View.INVISIBLE);
		}
		
		// A null, zero or negative price hides the view with GONE, so the row closes up around it.
		if( coupon.getItemPrice() != null && coupon.getItemPrice() > 0 ) {
			price.setText("$"+Integer.toString(coupon.getItemPrice().intValue()));
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility( View.GONE );
		}
	}
}
