/*
 * Lists locations near the device with their parking status, and opens the parking detail of a
 * tapped one. The view asks the activity for a location. onLocationRetrieved fetches nearby
 * locations on a background thread and posts them back as a LocationRowAdapter with parking shown.
 * noLocationPermission only changes the status text. The status line goes from finding the
 * location, to finding parking, and then is hidden when there are results or shows a no-results
 * message when there are none.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;

import java.util.ArrayList;

/**
 * Truck parking near the driver: the locations with parking around the current fix, nearest
 * first, each with its parking status. A tap opens the location's parking details.
 */
public class ParkingStartFragment extends FBBaseFragment {

    private ListView listView;
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        status = (TextView) view.findViewById(R.id.status);
        status.setText("Finding your location…");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The listener is null while the fragment is detached, and a tap is then ignored.
                if (fragmentListener != null) {
                    // The row item is the TMLocation itself, because getItem returns it, and only
                    // its id goes to the detail fragment.
                    fragmentListener.addFragment(ParkingDetailFragment.newInstance(((TMLocation) parent.getItemAtPosition(position)).getId()));
                }
            }
        });
        // If the activity does not offer location, no request is made and the status stays at
        // "Finding your location…".
        if (locationAwareFragmentListener != null) {
            locationAwareFragmentListener.requestLocation();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Parking");
    }

    @Override
    public void onLocationRetrieved(final Location location) {
        // A null fix starts no fetch and leaves the current status text as it is.
        if (location == null) {
            return;
        }
        status.setText("Finding parking near you…");
        // The activity is read on the main thread, and the thread uses it as the context for the
        // fetch.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TMLocation> locations = TMWebService.getLocations(activity, location.getLatitude(),
                        location.getLongitude(), false, FuelbookApplicationType.NORMAL);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // The true flag makes each row show its parking status icon and text
                            // instead of the service icon.
                            listView.setAdapter(new LocationRowAdapter(locations, true));
                            // With zero locations the no-parking message shows; with any results
                            // the status line is cleared and hidden.
                            status.setText(locations.isEmpty() ? "No parking found near you." : "");
                            status.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void noLocationPermission() {
        // Only the text changes; no fetch is made and the list stays empty.
        status.setText("Parking near you needs your location.");
    }

    /** Rows of locations: name, then city, state and distance, with the parking status or the service icon. */
    static class LocationRowAdapter extends BaseAdapter {
        /**
         * The list is kept as given, and the count, items and rows all read it directly.
         */
        private final ArrayList<TMLocation> locations;
        private final boolean showParking;

        LocationRowAdapter(ArrayList<TMLocation> locations, boolean showParking) {
            this.locations = locations;
            this.showParking = showParking;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int i) {
            return locations.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the location's id, the same value the tap handler reads from the item.
            return locations.get(i).getId();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            BaseListItemViewHolder holder;
            // A new view gets a holder stored in its tag, and a recycled view reuses that holder,
            // so each view builds its holder only once.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_list_item, parent, false);
                holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.imageAndSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (BaseListItemViewHolder) convertView.getTag();
            }
            TMLocation location = locations.get(i);
            // City and state are joined by a comma, and the distance text follows after a middle
            // dot, as in "Dallas, TX · " and then the distance.
            String subtitle = location.getCity() + ", " + location.getState() + " · " + location.distanceAsString();
            if (showParking) {
                int parking = location.getParkingStatus();
                holder.setImageResource(TMParkingStatus.getStatusForIntValue(parking).getResourceId());
                // With parking shown, the status description is added after one more middle dot.
                subtitle += " · " + TMParkingStatus.getDescriptionForIntValue(parking);
            } else {
                holder.setImageResource(R.drawable.icon_service);
            }
            holder.setTitle(location.getName());
            holder.setSubTitle(subtitle);
            return convertView;
        }
    }
}
