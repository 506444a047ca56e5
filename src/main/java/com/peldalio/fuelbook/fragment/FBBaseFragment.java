package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.FuelbookApp;

/**
 * Base of the app's fragments: it keeps the hosting activity as navigation and location listener,
 * takes the activity's location answers (no-ops here), and lets the back press through.
 */
public class FBBaseFragment extends Fragment implements IFBBaseFragment {

    protected IFragmentListener fragmentListener;
    protected ILocationAwareFragmentListener locationAwareFragmentListener;
    protected ProgressDialog _progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentListener) {
            fragmentListener = (IFragmentListener) context;
        }
        if (context instanceof ILocationAwareFragmentListener) {
            locationAwareFragmentListener = (ILocationAwareFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        fragmentListener = null;
        locationAwareFragmentListener = null;
        super.onDetach();
    }

    /** While the activity switches tabs, fragments come and go without animation. */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (FuelbookApp.isDisableFragmentTransitionAnimations()) {
            Animation none = new Animation() {
            };
            none.setDuration(0);
            return none;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onLocationRetrieved(Location location) {
    }

    @Override
    public void noLocationPermission() {
    }

    @Override
    public boolean activityBackPressed() {
        return true;
    }

    /** Runs handleRequest(requestCode) on the main thread, whichever thread asks. */
    protected void makeRequest(final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    handleRequest(requestCode);
                }
            }
        });
    }

    /** Work a subclass does on the main thread for a request code; none here. */
    protected void handleRequest(int requestCode) {
    }
}
