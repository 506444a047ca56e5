/*
 * Lets the driver set the route's origin and destination, which the app-wide routing controller
 * holds. The fields start from the controller's values, and the origin shows the current-location
 * marker when none is set. The list offers the controller's previous entries. Done writes both
 * trimmed fields back to the controller and then calls the activity's back press, so the screen
 * beneath reads the new route from that same controller.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;

/**
 * Entry of the route's origin and destination, with the recent addresses to pick from. "Set
 * Route" hands both to the routing controller and returns to the search screen.
 */
public class RoutingFragment extends FBBaseFragment {

    private EditText origin;
    private EditText destination;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routing, container, false);
        final FBRoutingController routing = FuelbookApp.getRoutingController();
        origin = view.findViewById(R.id.routing_origin);
        destination = view.findViewById(R.id.routing_destination);
        // A null origin shows the current-location marker, so an origin left untouched is saved
        // back as that marker.
        origin.setText(routing.getOrigin() != null ? routing.getOrigin() : FBRoutingController.CURRENT_LOCATION);
        destination.setText(routing.getDestination());

        // A recent address fills the destination, or the origin while that is empty.
        ListView recent = view.findViewById(R.id.routing_recent);
        // The items are the previous entries as strings, which the click handler casts back to
        // String.
        recent.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, routing.getPreviousEntries()));
        recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // For example, with the origin cleared, a first tap fills the origin and a second
                // tap goes to the destination, overwriting any text already there.
                String address = (String) parent.getItemAtPosition(position);
                (origin.getText().length() == 0 ? origin : destination).setText(address);
            }
        });

        view.findViewById(R.id.routing_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are stored before the back press, even when empty, so the controller
                // already holds the route when the previous screen comes back.
                routing.setOrigin(origin.getText().toString().trim());
                routing.setDestination(destination.getText().toString().trim());
                getActivity().onBackPressed();
            }
        });
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Route");
        return view;
    }
}
