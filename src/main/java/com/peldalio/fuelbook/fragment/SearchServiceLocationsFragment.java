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
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

/**
 * The Service tab: locations offering the services picked, in the one state picked (both held
 * by the app's TMServiceSearchController), nearest first when the fix is known. A tap opens the
 * location's details.
 */
public class SearchServiceLocationsFragment extends FBBaseFragment {

    private TextView stateRow;
    private TextView servicesRow;
    private TextView status;
    private ListView listView;
    private Location lastLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_locations, container, false);
        stateRow = (TextView) view.findViewById(R.id.state_row);
        servicesRow = (TextView) view.findViewById(R.id.services_row);
        status = (TextView) view.findViewById(R.id.status);
        listView = (ListView) view.findViewById(R.id.list_view);

        stateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentListener.addFragment(SearchFilterListFragment.newInstance(SearchFilterListFragment.filterType.singleState));
            }
        });
        servicesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentListener.addFragment(SearchFilterListFragment.newInstance(SearchFilterListFragment.filterType.goodyearServices));
            }
        });
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                TMLocation location = (TMLocation) parent.getItemAtPosition(position);
                fragmentListener.addFragment(FuelbookLocationDetailsFragment.newInstance(location.getId(), false, false, lastLocation, location));
            }
        });
        if (locationAwareFragmentListener != null) {
            locationAwareFragmentListener.requestLocation();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Service");
        TMServiceSearchController controller = FuelbookApp.getServiceSearchController();
        TMState state = controller.getSelectedState();
        stateRow.setText("State: " + (state == null ? "Any" : state.getName()));
        int services = controller.getSelectedServices().size();
        servicesRow.setText("Services: " + (services == 0 ? "Any" : services + " selected"));
    }

    @Override
    public void onLocationRetrieved(Location location) {
        lastLocation = location;
    }

    private void search() {
        TMServiceSearchController controller = FuelbookApp.getServiceSearchController();
        final ArrayList<TMState> states = new ArrayList<>();
        if (controller.getSelectedState() != null) {
            states.add(controller.getSelectedState());
        }
        final ArrayList<com.peldalio.fuelbookshared.model.TMService> services = new ArrayList<>(controller.getSelectedServices());
        final Location from = lastLocation;
        final Activity activity = getActivity();
        status.setVisibility(View.VISIBLE);
        status.setText("Searching…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TMLocation> locations = from != null
                        ? TMWebService.getLocations(activity, null, states, null, services, null, from.getLatitude(), from.getLongitude(), FuelbookApplicationType.NORMAL, false)
                        : TMWebService.getLocations(activity, null, states, null, services, null, FuelbookApplicationType.NORMAL, false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            listView.setAdapter(new ParkingStartFragment.LocationRowAdapter(locations, false));
                            status.setText(locations.isEmpty() ? "No service locations found." : "");
                            status.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        }).start();
    }
}
