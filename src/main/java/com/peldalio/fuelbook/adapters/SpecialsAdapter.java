/*
 * Shows each coupon as a specials cell and turns a tap into a shared-element hand-off. Binding
 * names the image and the title after the position; the click handler reads those names back with
 * the views for the listener. The feed adapter's listener interface extends this one.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.SpecialsViewHolder;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

/**
 * The live market's specials carousel: one cell per coupon with a location. A tap hands the
 * coupon, its image and title (named as CouponInspectActivity names them) and its position to
 * the listener.
 */
public class SpecialsAdapter extends CouponListAdapter<SpecialsViewHolder> {

    public interface OnCouponClickedListener {
        /**
         * imageViews holds view/transition-name pairs; position is the adapter position of the
         * tapped cell.
         */
        void onCouponClicked(TMCoupon coupon, ArrayList<Pair<View, String>> imageViews, int position);
    }

    private OnCouponClickedListener listener;

    public void setListener(OnCouponClickedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SpecialsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final SpecialsViewHolder holder = new SpecialsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.specials_cell, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time; a tap on a row without an adapter position,
                // or with no listener set, is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || listener == null) {
                    return;
                }
                ArrayList<Pair<View, String>> views = new ArrayList<>();
                views.add(new Pair<View, String>(holder.image, ViewCompat.getTransitionName(holder.image)));
                views.add(new Pair<View, String>(holder.title, ViewCompat.getTransitionName(holder.title)));
                // The other parts of the cell fade out before the listener is called.
                holder.alphaOutNonTransitioningElements();
                listener.onCouponClicked(coupons.get(position), views, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SpecialsViewHolder holder, int position) {
        holder.toView(coupons.get(position));
        // E.g. position 4 gets special_image4 and title4; the click handler copies these names, so
        // the two must agree.
        ViewCompat.setTransitionName(holder.image, "special_image" + position);
        ViewCompat.setTransitionName(holder.title, "title" + position);
    }
}
