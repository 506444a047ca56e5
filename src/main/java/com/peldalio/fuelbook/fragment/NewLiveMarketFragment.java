/*
 * Shows live market specials in a horizontal row with a shopping feed below, both filled from a
 * LiveMarketController kept on FuelbookApp. A progress dialog that cannot be cancelled opens when
 * the view is created and closes when loading succeeds or fails. The controller is reused while
 * its data is within its window and no refresh is flagged. Otherwise a new one is built with
 * whatever location is known, registered app-wide and given this fragment as its listener.
 * Location callbacks either give coordinates to the existing controller and refresh the adapters,
 * or build a new controller.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.LiveMarketFeedAdapter;
import com.peldalio.fuelbook.adapters.SpecialsAdapter;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedBuyViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.SpecialsViewHolder;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

import timber.log.Timber;

/**
 *
 * Fragment showing the live market specials and feed
 *
 */
public class NewLiveMarketFragment extends FBBaseFragment implements IFBBaseFragment, LiveMarketController.LiveMarketControllerListener, SpecialsAdapter.OnCouponClickedListener, LiveMarketFeedAdapter.onMuteListener {
    private RecyclerView specials;
    private RecyclerView feed;
    private TextView noContent;
    private LiveMarketController _marketController;
    private SpecialsAdapter specialsAdapter;
    private LiveMarketFeedAdapter feedAdapter;
    /**
     * Set when view creation had no location. The later location or permission callback then
     * decides what happens to the controller.
     */
    private boolean shouldStartMarketTaskOnLocationReceived = false;
    private Location currentLocation;
    public NewLiveMarketFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(Gravity.BOTTOM);
            setEnterTransition(slide);
        }

        View v = inflater.inflate(R.layout.fragment_live_market, container, false);
        specials = v.findViewById(R.id.recycler_specials);
        specials.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        feed = v.findViewById(R.id.recycler_feed);
        feed.setLayoutManager(new LinearLayoutManager(getContext()));
        if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()){
            feed.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        this.noContent = v.findViewById(R.id.tv_no_content);
        // _progressDialog is an inherited field, and it is set to null once dismissed so that
        // later load callbacks skip it.
        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.setTitle(R.string.please_wait);
        _progressDialog.setMessage(getResources().getString(R.string.lm_retrieving_info));
        _progressDialog.setCancelable(false);
        _progressDialog.show();
        SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        // One-time refresh flag: it forces a new controller and is then cleared, so the next visit
        // can reuse cached data.
        boolean refreshData = prefs.getBoolean("LiveMarketNeedsRefresh", false);
        getMarketController(refreshData);
        if (refreshData) {
            prefs.edit().putBoolean("LiveMarketNeedsRefresh", false).apply();
        }
        // Runs after the controller exists. A known location is applied to its coupons. Otherwise
        // a location is requested and the flag is raised.
        monitorLocationUpdates(false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        // The darker background applies only when custom colors are enabled and a non-empty header
        // color is stored.
        if(prefs.getBoolean("useDefaultColors", true) == false) {
            if (prefs.contains("ColorCodeHeader") && !prefs.getString("ColorCodeHeader", null).isEmpty()) {
                view.setBackgroundResource(R.drawable.darker_bg);
            }
        }
    }
    private void monitorLocationUpdates(boolean force) {

        if (currentLocation != null) {
            if (_marketController != null) {
                _marketController.setLatLongForCoupons(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        } else {
            shouldStartMarketTaskOnLocationReceived = true;
            locationAwareFragmentListener.requestLocation();
        }
    }

    /**
     * Reuses the app-wide controller while its data is still fresh, otherwise creates and stores a new one.
     */
    private void getMarketController(boolean forceRefresh) {
        this._marketController = FuelbookApp.getLiveMarketController();

        // A new controller is built when none exists, its data is outside its window, or a refresh
        // is forced. A missing location is passed as null coordinates. The reuse path calls
        // onSuccessfulLoad directly to fill the lists from cached data.
        if((_marketController == null) || (!_marketController.isDataWithinWindow() || forceRefresh)) {
            this._marketController = new LiveMarketController(getContext(), currentLocation != null ? currentLocation.getLatitude() : null, currentLocation != null ? currentLocation.getLongitude() : null , this, FuelbookApp.getInstance().isPFJWhiteLabel());
            FuelbookApp.setLiveMarketController(_marketController);
        }
        else {
            onSuccessfulLoad();
        }
    }

    public void reAlphaCouponElements(int targetPosition){
        // Works only while the item at that position is laid out, because
        // findViewHolderForAdapterPosition returns null otherwise.
        SpecialsViewHolder viewHolder = (SpecialsViewHolder) specials.findViewHolderForAdapterPosition(targetPosition);
        viewHolder.alphaInNonTransitioningElements();
    }

    public void reAlphaBuyElements(int targetPosition){
        LiveMarketFeedBuyViewHolder viewHolder = (LiveMarketFeedBuyViewHolder) feed.findViewHolderForAdapterPosition(targetPosition);
        viewHolder.showNonTransitioningElements();
    }
    @Override
    public void onLocationRetrieved(Location location) {
        this.currentLocation = location;
        // The flag is never cleared, so every later location repeats this. A controller that
        // already has coordinates gets the new ones and both lists redraw. Otherwise a new
        // controller is forced, because a location is now known.
        if (shouldStartMarketTaskOnLocationReceived) {
            if (_marketController != null && _marketController.hasLatLong()) {
                _marketController.setLatLongForCoupons(location.getLatitude(), location.getLongitude());
                if (specialsAdapter != null) {
                    specialsAdapter.notifyDataSetChanged();
                }
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
            } else {
                getMarketController(true);
            }

        }
    }

    @Override
    public void noLocationPermission() {
        // With no permission, the cached controller is reused if it is fresh, or one is built
        // without coordinates.
        if(shouldStartMarketTaskOnLocationReceived) {
            getMarketController(false);
        }
    }

    @Override
    public void onSuccessfulLoad() {
        // Adapters are created and bound once, and later loads only replace their contents.
        if (specialsAdapter == null) {
            specialsAdapter = new SpecialsAdapter();
            specialsAdapter.setListener(this);
            specials.setAdapter(specialsAdapter);
        }
        if (feedAdapter == null) {
            feedAdapter = new LiveMarketFeedAdapter();
            feedAdapter.setListener(this);
            feed.setAdapter(feedAdapter);
        }
        if (_marketController.getCoupons() != null) {
            // The contents are replaced as a whole: all items are removed, then the controller's
            // current list is added in a single commit.
            specialsAdapter.edit().removeAll().add(_marketController.getCoupons()).commit();
        }
        // Specials are hidden when empty, in the PFJ white-label build, or when the activity is
        // gone.
        if (specialsAdapter.getItemCount() > 0 && getActivity() != null && !((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
            specials.setVisibility(View.VISIBLE);
        } else {
            specials.setVisibility(View.GONE);
        }
        if (_marketController.getShopping() != null) {
            feedAdapter.edit().removeAll().add(_marketController.getShopping()).commit();
        }
        if (feedAdapter.getItemCount() > 0) {
            feed.setVisibility(View.VISIBLE);
        } else {
            feed.setVisibility(View.GONE);
        }

        if (_progressDialog != null) {
            // Failures while dismissing are logged, not thrown.
            try {
                _progressDialog.dismiss();
                _progressDialog = null;
            } catch(Exception e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void onLoadFailed() {
        if (_progressDialog != null) {

                _progressDialog.dismiss();
                _progressDialog = null;

        }
    }

    @Override
    public void onCouponClicked(TMCoupon coupon, ArrayList<Pair<View, String>> imageViews, int position) {
        // The shared-element view pairs and the position are passed on so the inspect screen can
        // animate from the tapped card.
        fragmentListener.showCouponInspectFragment(coupon, imageViews, position);
    }

    @Override
    public void muteOtherViews(int targetPosition) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View view = feed.getChildAt(i);
            feed.getChildAdapterPosition(view);
        }
    }
}
