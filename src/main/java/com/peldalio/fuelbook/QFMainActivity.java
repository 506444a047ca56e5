/*
 * Hosts a four-button bottom navigation bar whose buttons swap the fragment in fragment_holder.
 * fragmentState records the tab on screen, so clicking the current tab again does nothing. Tab
 * switches and replaceFragment clear the back stack and cross-fade; addFragment slides the new
 * fragment in and pushes a back stack entry. Each resume runs a background first-time-user check,
 * which shows an alert to new users. Until the welcome image is marked as seen, each resume also
 * downloads that image and shows it in a full-screen dialog. Location results and ad calls are
 * passed on to the current fragment when it implements IFBBaseFragment or AdFragment.
 */
package com.peldalio.fuelbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbook.fragment.CheckInFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbook.fragment.SavingsFragment;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationBar;
import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationButton;

public class QFMainActivity extends ServiceActivity
        implements KHBottomNavigationBar.onNavigationButtonClickedListener, ILocationAwareFragmentListener,
        IFragmentListener {

    /**
     * IDs given to navBar.addButton and matched again in onButtonClicked; each value only has to
     * differ from the others.
     */
    private static final int STATIONS = 415;
    private static final int CARDS = 416;
    private static final int CHECK_IN = 417;
    private static final int ABOUT = 418;

    private KHBottomNavigationBar navBar;
    private ImageView welcomeImageView;
    /**
     * Starts at stations because onCreate puts a FuelbookSearchFragment in the holder.
     */
    private FragmentState fragmentState = FragmentState.stations;
    private enum FragmentState {
        stations,
        cards,
        checkIn,
        about
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_grid);
        navBar = (KHBottomNavigationBar)findViewById(R.id.nav_bar);
        navBar.setSelectedTint(Color.parseColor("#9b0e14"));
        navBar.addButton(R.drawable.icon_diesel,"Stations", STATIONS);
        navBar.addButton(R.drawable.icon_savings,"Cards", CARDS);
        navBar.addButton(R.drawable.icon_navigation_nav,"Check-in", CHECK_IN);
        navBar.addButton(R.drawable.icon_info_nav,"Info", ABOUT);

        // Clicks on the bar reach onButtonClicked through this activity.
        navBar.setOnNavigationButtonClickedListener(this);
        // Added without a back stack entry, so back from here leaves the activity. replace: after a
        // recreate the restored screen gives way to the search screen that fragmentState names.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new FuelbookSearchFragment()).commit();

        // Each push or pop rebuilds the options menu, so it matches the fragment now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                invalidateOptionsMenu();
            }
        });

        // The volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MAIN","the user has seen: "+userHasSeenWelcomeImage()+" the image url: "+ welcomeImageURL());
        // Runs on every resume; only the first run for a new user reports NEW_USER, because the
        // task marks the user as seen right away.
        new FirstTimeTask().execute();
        // The download repeats on each resume until the dialog's layout is tapped, which records
        // the image as seen.
        if(!userHasSeenWelcomeImage()){
            Log.d("MAIN", "the welcome image url is: " + welcomeImageURL());
            new DownloadImageTask().execute();
        }
    }

    /**
     * The fields carry the decoded bitmap from doInBackground, on a worker thread, to
     * onPostExecute, on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        URL url;
        URLConnection connection;
        Bitmap bitmap;
        Drawable drawable;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                url = new URL(welcomeImageURL());
                connection = url.openConnection();
                // try-with-resources closes the stream after decoding, on success or on an
                // exception.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }catch (MalformedURLException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            } catch (Exception e){
                Log.d(TAG,"possible out of memory at welcome image fetch: "+e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // bitmap stays null when the URL, the connection or the decoding failed, and then no
            // dialog is shown.
            if (bitmap != null) {
                displayWelcomeImage(bitmap);
            }
        }
    }

    private void displayWelcomeImage(Bitmap bitmap){

        // The download can finish after the activity has started finishing, and a dialog must not
        // be shown then.
        if (getWindow() == null || isFinishing()){
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background means only the welcome layout itself is visible around
        // the image.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.welcome_image_layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = (ImageView)dialog.findViewById(R.id.welcome_image_view);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);

        // A touch outside closes the dialog without recording the image as seen, so it is
        // downloaded and shown again on the next resume.
        dialog.setCanceledOnTouchOutside(true);
        View layout = dialog.findViewById(R.id.welcome_image_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                updateUserHasSeenWelcomeImage(true);
            }
        });



        // An exception from show is caught and ignored, and the image is simply not shown.
        try{
            dialog.show();
        }catch (Exception e){

        }

    }

    @Override
    public void addFragment(Fragment fragment, boolean replaceCurrent) {
        // true replaces the current fragment, false adds on top. Both push a back stack entry.
        addFragmentSlide(fragment, replaceCurrent);
    }

    /**
     * The single-argument form always replaces the current fragment with a slide and a back stack
     * entry.
     */
    @Override
    public void addFragment(Fragment fragment) {
        addFragmentSlide(fragment, true);
    }

    /**
     * Clears the whole back stack and cross-fades like a tab switch, but leaves fragmentState
     * unchanged, so it still names the last tab chosen.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        addFragmentCrossFadeRemoveBackStack(fragment);
    }

    /**
     * Looks for a location only when permission is granted and location services are on. Otherwise
     * it shows the settings alert, the rationale alert, or the system permission request,
     * depending on what is missing.
     */
    @Override
    public void requestLocation() {
        if(hasLocationPermissions()){

            if(locationServicesAreEnabled()){
                checkForCachedLocationOrUpdate();

            }else{
                showSettingsAlert();
            }
        }else if(shouldShowLocationPermissionsRationale()){
            alertRequireLocationPermissions();
        }else{
            requestLocationPermissions();
        }
    }

    @Override
    public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> sharedViews, int position) {
    }

    /**
     * The inherited handling runs first; then the fragment in the holder, if it implements
     * IFBBaseFragment, receives lastLocation.
     */
    @Override
    public void onLocationRetrieved() {
        super.onLocationRetrieved();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if(currentFragment instanceof IFBBaseFragment){
            ((IFBBaseFragment)currentFragment).onLocationRetrieved(lastLocation);
        }
    }

    /**
     * Each case acts only when a different tab is chosen, so a second click on the current tab
     * leaves its fragment and back stack alone.
     */
    @Override
    public void onButtonClicked(int id, KHBottomNavigationButton clickedButton) {
        switch (id){
            case STATIONS:
                if(fragmentState != FragmentState.stations){
                    fragmentState = FragmentState.stations;
                    addFragmentCrossFadeRemoveBackStack(new FuelbookSearchFragment());
                }
                break;
            case CARDS:
                if(fragmentState != FragmentState.cards){
                    fragmentState = FragmentState.cards;
                    addFragmentCrossFadeRemoveBackStack(new SavingsFragment());
                }
                break;
            case CHECK_IN:
                if(fragmentState != FragmentState.checkIn){
                    fragmentState = FragmentState.checkIn;
                    addFragmentCrossFadeRemoveBackStack(new CheckInFragment());
                }
                break;
            case ABOUT:
                if(fragmentState != FragmentState.about){
                    fragmentState = FragmentState.about;
                    addFragmentCrossFadeRemoveBackStack(new AboutFragment());
                }
        }
    }

    /**
     * Passes the call on to the current fragment only when it is an AdFragment; other fragments
     * are skipped.
     */
    @Override
    public void hideAd() {
        super.hideAd();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if(currentFragment instanceof AdFragment){
            ((AdFragment)currentFragment).hideAd();
        }
    }

    @Override
    public void updateAdView() {
        super.updateAdView();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if(currentFragment instanceof AdFragment){
            ((AdFragment)currentFragment).updateAdView();
        }
    }

    /**
     * Both branches push a nameless back stack entry. The last two animations play in reverse when
     * back pops the entry.
     */
    private void addFragmentSlide(Fragment fragment, boolean replaceCurrent){
        if(replaceCurrent){
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).addToBackStack(null).replace(R.id.fragment_holder, fragment).commit();
        }else{
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).addToBackStack(null).add(R.id.fragment_holder, fragment).commit();
        }
    }

    /**
     * The flag is raised only while the pops run, then lowered before the new fragment fades in.
     */
    private void addFragmentCrossFadeRemoveBackStack(Fragment fragment){
        FuelbookApp.setDisableFragmentTransitionAnimations(true);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The immediate form finishes
        // before the replace below is committed.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FuelbookApp.setDisableFragmentTransitionAnimations(false);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in,R.anim.fade_out)
                .replace(R.id.fragment_holder,fragment).commit();
    }


    @Override
    public void onBackPressed() {
        // While the flag is raised, the fragment's activityBackPressed hook is skipped; super then
        // pops the back stack or finishes the activity.
        if(!FuelbookApp.isDisableFragmentTransitionAnimations()){
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if(currentFragment instanceof IFBBaseFragment){
                ((IFBBaseFragment)currentFragment).activityBackPressed();
            }
        }
        super.onBackPressed();
    }

    /**
     * Runs the first-time check off the UI thread. Any exception yields ERROR, and ERROR shows
     * nothing, the same as RETURNING_USER.
     */
    private class FirstTimeTask extends AsyncTask<Void, Void, FirstTimeStatus> {

        @Override
        protected FirstTimeStatus doInBackground(Void... params) {
            try{
                if(FuelbookApp.isFirstTimeUser(QFMainActivity.this)){
                    // Marks the user at once, so later resumes report RETURNING_USER.
                    FuelbookApp.setFirstTimeUser(QFMainActivity.this);
                    return FirstTimeStatus.NEW_USER;
                }
                return FirstTimeStatus.RETURNING_USER;
            } catch (Exception e){
                e.printStackTrace();
                return FirstTimeStatus.ERROR;
            }
        }

        @Override
        protected void onPostExecute(FirstTimeStatus status) {
            if (status == FirstTimeStatus.NEW_USER) {
                Log.d("QFMAIN", "firstTimeTask postExecute; showing alert");
                AlertDialog.Builder builder = new AlertDialog.Builder(QFMainActivity.this);
                // The alert cannot be cancelled, so it closes only through OK. OK records the
                // welcome image as not seen, so the download runs on later resumes.
                builder.setTitle(R.string.first_time_title)
                        .setMessage(R.string.first_time_body).setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateUserHasSeenWelcomeImage(false);
                                dialog.dismiss();
                            }
                        });
                try{
                    builder.show();
                }catch (Exception e){

                }
            }
        }
    }
    private enum FirstTimeStatus{
        ERROR,
        NEW_USER,
        RETURNING_USER
    }

}
