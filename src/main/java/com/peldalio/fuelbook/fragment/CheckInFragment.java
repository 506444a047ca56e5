/*
 * Records a check-in with the web service from a button tap and shows the time it finished. The
 * tap disables the button and runs the blocking service call on a new thread. It then posts back
 * to the main thread to re-enable the button and show the short local time. The post checks
 * isAdded, so the views of a fragment that has left its activity are not touched. The action bar
 * title is set on every resume.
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
import com.peldalio.fuelbookshared.controller.TMWebService;

import java.text.DateFormat;
import java.util.Date;

/**
 * Check-in: a tap on the button records a check-in with the web service (at the device's
 * position, which the request headers carry) and says when it was made.
 */
public class CheckInFragment extends FBBaseFragment {

    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in, container, false);
        status = (TextView) view.findViewById(R.id.check_in_status);
        final View button = view.findViewById(R.id.check_in_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the result is posted back, so taps made while a
                // request runs start no more threads.
                button.setEnabled(false);
                status.setText("Checking in…");
                // The activity is read here, on the main thread, and the background call uses it
                // as its context.
                final Context context = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TMWebService.performCheckinHit(context);
                        // Views may only change on the main thread, so the result goes through a
                        // handler on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The call may finish after the fragment has left the screen, and
                                // then the button and status are left alone.
                                if (isAdded()) {
                                    button.setEnabled(true);
                                    status.setText("Checked in at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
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
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Check-in");
    }
}
