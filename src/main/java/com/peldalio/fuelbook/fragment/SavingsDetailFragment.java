/*
 * Shows the stored trucker's card savings. onCreateView reads the stored trucker at once; with
 * none, it shows a message and stops. Otherwise it shows that trucker's name and starts a thread
 * that fetches the full details and posts them back. The posted step checks that the fragment is
 * still added and treats a null result or an id of zero or less as a failure. Otherwise it shows
 * the name again, along with a summary of card, purchases, gallons, spending and savings.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.model.TMTrucker;

import java.text.DateFormat;
import java.util.Locale;

/**
 * The stored trucker's savings: fuel bought with the card, the discounted gallons and the dollars
 * saved against the retail price, fetched fresh from the web service each time the screen opens.
 */
public class SavingsDetailFragment extends FBBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_savings_detail, container, false);
        final TextView name = (TextView) view.findViewById(R.id.trucker_name);
        final TextView details = (TextView) view.findViewById(R.id.savings_details);
        final Context context = getActivity();
        TMTrucker stored = TMTruckerController.getStoredTrucker(context);
        // Without a stored trucker nothing is fetched, and the details text stays as the layout
        // set it.
        if (stored == null) {
            name.setText("No card is stored.");
            return view;
        }
        // The stored name shows at once, and the fetched name replaces it when the details arrive.
        name.setText(fullName(stored));
        details.setText("Loading your savings…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TMTrucker trucker = TMTruckerController.getStoredTruckerDetails(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // An id of zero or less counts as a failed load, the same as a null
                        // result.
                        if (trucker == null || trucker.getId() <= 0) {
                            details.setText("Your savings could not be loaded.");
                            return;
                        }
                        name.setText(fullName(trucker));
                        // For example, card 1234567890 shows as ending 7890; a card of four
                        // characters or fewer, or null, is shown as it is.
                        String card = trucker.getCardNumber();
                        // Locale.US keeps "." as the decimal mark. Saved is getDollars minus
                        // getDollarsNet, for example 512.40 − 480.15 = 32.25. The last-purchase
                        // line is added only when that time is non-null.
                        details.setText(String.format(Locale.US,
                                "Card ending %s\nFuel purchases: %d\nGallons: %.1f (%.1f discounted)\nSpent: $%.2f\nSaved: $%.2f%s",
                                card != null && card.length() > 4 ? card.substring(card.length() - 4) : card,
                                trucker.getNumberOfFuelTransactions(), trucker.getGallons(), trucker.getNumberOfGallonsDiscounted(),
                                trucker.getDollarsNet(), trucker.getDollars() - trucker.getDollarsNet(),
                                trucker.getTimeOfLastFuelTransaction() == null ? "" : "\nLast purchase: "
                                        + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(trucker.getTimeOfLastFuelTransaction())));
                    }
                });
            }
        }).start();
        return view;
    }

    private static String fullName(TMTrucker trucker) {
        // Each part is left out when null: first "A" with last "B" gives "A B", first "A" with a
        // null last gives "A ", and both null give "".
        return (trucker.getFirstName() == null ? "" : trucker.getFirstName() + " ")
                + (trucker.getLastName() == null ? "" : trucker.getLastName());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Savings");
    }
}
