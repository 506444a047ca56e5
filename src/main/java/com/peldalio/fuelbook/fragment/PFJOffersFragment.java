/*
 * Lists the live market's coupons in a recycler view and opens a tapped coupon through the
 * activity. At view creation it reuses the app-wide market controller if that controller's data is
 * within its window. Otherwise it asks the activity for a location, and that answer, or the lack
 * of permission, builds a new controller that is stored app-wide. The controller then calls back
 * onSuccessfulLoad or onLoadFailed, which refill the adapter and show the empty-state text when
 * nothing is listed.
 */
package com.peldalio.fuelbook.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.SpecialsAdapter;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

/**
 * The PFJ Offers tab: the live market's coupons (the PFJ News tab leaves them out), nearest first,
 * in the specials cells. The app-wide market controller is reused while its data is fresh. A tap
 * opens the coupon through the activity.
 */
public class PFJOffersFragment extends FBBaseFragment implements LiveMarketController.LiveMarketControllerListener, SpecialsAdapter.OnCouponClickedListener {

    private SpecialsAdapter offersAdapter;
    private TextView noContent;
    private LiveMarketController marketController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pfj_offers, container, false);
        RecyclerView offers = view.findViewById(R.id.recycler_offers);
        offers.setLayoutManager(new LinearLayoutManager(getContext()));
        offersAdapter = new SpecialsAdapter();
        offersAdapter.setListener(this);
        offers.setAdapter(offersAdapter);
        noContent = view.findViewById(R.id.tv_no_content);
        marketController = FuelbookApp.getLiveMarketController();
        // Fresh shared data is shown at once and no location request is made; a null controller or
        // stale data leads to a request.
        if (marketController != null && marketController.isDataWithinWindow()) {
            onSuccessfulLoad();
        } else {
            // The host activity must implement ILocationAwareFragmentListener, which onAttach
            // stores; the answer arrives in onLocationRetrieved or noLocationPermission.
            locationAwareFragmentListener.requestLocation();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Offers");
    }

    @Override
    public void onLocationRetrieved(Location location) {
        load(location);
    }

    @Override
    public void noLocationPermission() {
        // Without permission the market still loads, only with no coordinates.
        load(null);
    }

    private void load(Location location) {
        // No second controller is built if fresh data is already there, for example when a late
        // location answer follows data that was reused.
        if (marketController == null || !marketController.isDataWithinWindow()) {
            // Latitude and longitude go in as null when there is no fix, and this fragment becomes
            // the controller's listener.
            marketController = new LiveMarketController(getContext(), location != null ? location.getLatitude() : null,
                    location != null ? location.getLongitude() : null, this, true);
            // The controller is stored app-wide so that a fragment created later reuses the same
            // data while it stays within the window.
            FuelbookApp.setLiveMarketController(marketController);
        }
    }

    @Override
    public void onSuccessfulLoad() {
        // The load can finish after the fragment has left its activity, and then the views are not
        // touched.
        if (!isAdded()) {
            return;
        }
        if (marketController.getCoupons() != null) {
            // All items are replaced in one commit; a null coupon list leaves the previous items
            // in place.
            offersAdapter.edit().removeAll().add(marketController.getCoupons()).commit();
        }
        // An empty adapter shows the no-content text, and one or more coupons hide it.
        noContent.setVisibility(offersAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadFailed() {
        // A failed load keeps whatever items are already listed and only shows the no-content
        // text.
        if (isAdded()) {
            noContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCouponClicked(TMCoupon coupon, ArrayList<Pair<View, String>> imageViews, int position) {
        // This relies on the host activity implementing IFragmentListener, which onAttach stores.
        fragmentListener.showCouponInspectFragment(coupon, imageViews, position);
    }
}
