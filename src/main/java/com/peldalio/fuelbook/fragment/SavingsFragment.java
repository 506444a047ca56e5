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
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trucker savings sign-up: the card form (name, phone, email, card number) is posted to the web
 * service; once it is taken, savings are set up for the card and the savings details open.
 * A driver whose card is already known enters just the card number instead.
 */
public class SavingsFragment extends FBBaseFragment {

    private static final int[] FIELDS = {R.id.first_name, R.id.last_name, R.id.phone_number, R.id.email, R.id.card_number};
    private static final String[] KEYS = {"firstName", "lastName", "phoneNumber", "email", "cardNumber"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_savings, container, false);
        final TextView status = (TextView) view.findViewById(R.id.status);
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject form = new JSONObject();
                try {
                    for (int i = 0; i < FIELDS.length; i++) {
                        form.put(KEYS[i], ((EditText) view.findViewById(FIELDS[i])).getText().toString().trim());
                    }
                } catch (JSONException ignored) {
                }
                final String cardNumber = form.optString("cardNumber");
                final Context context = getActivity();
                status.setText("Sending…");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean sent = TMWebService.postCardFormWithValues(context, form, FuelbookApplicationType.NORMAL)
                                && TMTruckerController.setupTruckerWithCard(context, cardNumber) != null;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                if (sent) {
                                    fragmentListener.replaceFragment(new SavingsDetailFragment());
                                } else {
                                    status.setText("The form was not accepted. Check the card number and try again.");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        view.findViewById(R.id.enter_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentListener.addFragment(new SavingsEnterCardFragment());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Savings");
    }
}
