/*
 * Declares the navigation calls the fragments make on their activity: pushing a fragment on top,
 * replacing the current one, and opening a coupon together with its paired views and names.
 */
package com.peldalio.fuelbook.fragment;

import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

/**
 * Navigation the home activities offer their fragments.
 */
public interface IFragmentListener {
    void addFragment(Fragment fragment, boolean replaceCurrent);

    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);

    /**
     * PFJOffersFragment passes on the pairs and position from the tapped specials cell unchanged.
     */
    void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> sharedViews, int position);
}
