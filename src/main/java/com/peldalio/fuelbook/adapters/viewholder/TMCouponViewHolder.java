package com.peldalio.fuelbook.adapters.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

/**
 * Base of the live market feed cells: each binds one coupon into its views.
 */
public abstract class TMCouponViewHolder extends RecyclerView.ViewHolder {

	public TMCouponViewHolder(View convertView) {
		super(convertView);
	}

	public abstract void toViews(TMCoupon coupon);
}
