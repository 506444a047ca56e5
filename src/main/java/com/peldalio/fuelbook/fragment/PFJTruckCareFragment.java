/*
 * Lists the truck-care services and sends a service request for the phone number the driver
 * enters. At view creation a background thread gets the service controller and its services, then
 * posts them back to the main thread as the list adapter. The request button checks that the
 * trimmed number is not empty and sends it on another thread. Back on the main thread, it reports
 * the number the request was sent for. Both posts check isAdded, so nothing runs on the views of a
 * fragment that has left.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.GoodyearServiceAdapter;
import com.peldalio.fuelbookshared.controller.ServiceController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;

/**
 * The PFJ Truck Care tab: the Goodyear truck-care services on offer (the driver checks those
 * wanted), and a service request sent with the driver's phone number (the request headers carry
 * the device's position).
 */
public class PFJTruckCareFragment extends FBBaseFragment {

    private ListView listView;
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pfj_truck_care, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        status = (TextView) view.findViewById(R.id.status);
        final EditText phone = (EditText) view.findViewById(R.id.phone);
        // The activity is read once, on the main thread, and both background threads use it as
        // their context.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceController controller = TMWebService.getServiceController(context, FuelbookApplicationType.NORMAL);
                // A null controller gives an empty list, so an adapter is still set and it shows
                // no rows.
                final ArrayList<TMService> services = controller != null ? controller.getAllServices() : new ArrayList<TMService>();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // The adapter is built on the main thread, after the fetch, and only
                            // while the fragment is still added.
                            listView.setAdapter(new GoodyearServiceAdapter(getActivity(), services));
                        }
                    }
                });
            }
        }).start();
        view.findViewById(R.id.request_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed, so an entry of only spaces counts as empty: "  " shows
                // the prompt and sends nothing.
                final String number = phone.getText().toString().trim();
                if (number.isEmpty()) {
                    status.setText("Enter your phone number.");
                    return;
                }
                // The button is not disabled, so each further tap sends one more request on its
                // own thread.
                status.setText("Sending…");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The number captured at tap time is sent, and it is also the one quoted
                        // in the confirmation.
                        TMWebService.sendGoodyearAnalytics(context, number, FuelbookApplicationType.NORMAL);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    status.setText("Service requested: Goodyear will call " + number + ".");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Truck Care");
    }
}
