/*
 * Shows the parking of one location whose id comes in the fragment's arguments. newInstance stores
 * the id under a fixed key. onCreateView returns the bare layout at once and starts a thread that
 * loads the location. The thread then posts back to fill in the name, status image, status
 * description, spots and last-update text. If the load returns null or the fragment is no longer
 * added, the layout stays unfilled.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;

/**
 * The truck parking of one location: its status, the spots available and when it was last
 * updated, fetched from the web service when the screen opens.
 */
public class ParkingDetailFragment extends FBBaseFragment {
    /**
     * This is the argument key: newInstance writes the id under it, and onCreateView reads it
     * back.
     */
    private static final String LOCATION_ID = "FuelstopId";

    public static ParkingDetailFragment newInstance(long locationId) {
        ParkingDetailFragment fragment = new ParkingDetailFragment();
        Bundle args = new Bundle();
        args.putLong(LOCATION_ID, locationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_parking_detail, container, false);
        // getArguments is null unless the fragment was made through newInstance, so that is the
        // way to create it.
        final long id = getArguments().getLong(LOCATION_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inflated view's context is read off the main thread, only to pass it to the
                // location load.
                final TMLocation location = new TMLocationController(id, FuelbookApplicationType.NORMAL).getLocation(view.getContext());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (location != null && isAdded()) {
                            // The same inflated view is passed on, so show fills the layout that
                            // onCreateView returned.
                            show(view, location);
                        }
                    }
                });
            }
        }).start();
        return view;
    }

    private void show(View view, TMLocation location) {
        // One int picks both the status image and the description, so the two always describe the
        // same status.
        int status = location.getParkingStatus();
        ((TextView) view.findViewById(R.id.parking_name)).setText(location.getName());
        ((ImageView) view.findViewById(R.id.parking_status_image)).setImageResource(TMParkingStatus.getStatusForIntValue(status).getResourceId());
        ((TextView) view.findViewById(R.id.parking_status_description)).setText(TMParkingStatus.getDescriptionForIntValue(status));
        ((TextView) view.findViewById(R.id.parking_spots)).setText("Spots available: " + location.getParkingSpotsAvailable());
        ((TextView) view.findViewById(R.id.parking_last_update)).setText("Last update: " + location.getLastUpdateForParkingStatus());
    }
}
