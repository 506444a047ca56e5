/*
 * Keeps the coupon list behind the RecyclerView adapters and changes it only through an editor
 * that stages a copy; commit swaps the copy in and redraws all rows.
 */
package com.peldalio.fuelbook.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupons shown by a live market list. Changes go through an editor:
 * edit().removeAll().add(list).commit() replaces the contents and redraws.
 */
public abstract class CouponListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ArrayList<TMCoupon> coupons = new ArrayList<>();

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        /**
         * The copy is taken when edit() is called, so the adapter sees no change until commit; an
         * editor that is never committed changes nothing.
         */
        private final ArrayList<TMCoupon> pending = new ArrayList<>(coupons);

        public Editor removeAll() {
            pending.clear();
            return this;
        }

        public Editor add(List<TMCoupon> items) {
            pending.addAll(items);
            return this;
        }

        public void commit() {
            coupons.clear();
            coupons.addAll(pending);
            // Redraws every row, since the editor does not track which positions changed.
            notifyDataSetChanged();
        }
    }
}
