/*
 * Takes a fuel card number and sets up savings tracking for it. A submit tap reads the trimmed
 * number, shows a lookup message and calls the setup on a background thread. The result is posted
 * to the main thread. A non-null setup replaces this screen with the savings details, and a null
 * one shows a not-found message.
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
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.TMTruckerController;

/**
 * Track card savings: the driver enters the fuel card number, savings are set up for it with the
 * web service, the trucker is stored and the savings details open.
 */
public class SavingsEnterCardFragment extends FBBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_savings_enter_card, container, false);
        final EditText cardNumber = (EditText) view.findViewById(R.id.card_number);
        final TextView status = (TextView) view.findViewById(R.id.status);
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is not checked for empty, so a blank entry is still sent for lookup.
                final String card = cardNumber.getText().toString().trim();
                final Context context = getActivity();
                status.setText("Looking up your card…");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only whether a trucker came back is kept, because the posted step needs
                        // nothing more.
                        final boolean found = TMTruckerController.setupTruckerWithCard(context, card) != null;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment left while the lookup ran, the posted step
                                // changes nothing.
                                if (!isAdded()) {
                                    return;
                                }
                                if (found) {
                                    // This runs after the isAdded check, so fragmentListener is
                                    // still the attached activity.
                                    fragmentListener.replaceFragment(new SavingsDetailFragment());
                                } else {
                                    status.setText("No savings were found for this card number.");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        return view;
    }

    /**
     * The title is set on each resume, so it comes back when the driver returns to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Track Card Savings");
    }
}
