/*
 * Shows the details of one fuel stop: name, address, parking status, price estimate, services
 * tray, coupons and buttons for calling, emailing and directions. A factory packs the stop id,
 * display flags, optional coordinates and optional cached location JSON into the arguments.
 * onCreateView binds views through createMainView, renders any cached JSON at once through
 * toViews, then starts GetFullFuelstopDetails, whose onPostExecute renders the fetched record
 * again. That task also fills _coupon1/_coupon2, which toViews and onClick read, and
 * onLocationRetrieved restarts it with a fresh position. White-label mode repurposes the buttons
 * and hides parking, pricing and coupons.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMAppConfiguration;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

import net.midario.khtoolbox.foundation.KHMath;
import net.midario.khtoolbox.view.KHMaterialViews.KHImageTextButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for showing details of a given fuelstop. The full details are
 * fetched by a separate call, whose result is shown in a nested class's onPostExecute method.
 */
public class FuelbookLocationDetailsFragment extends FBBaseFragment implements IFBBaseFragment, View.OnClickListener {

    private static final String DEBUG = FuelbookLocationDetailsFragment.class.getSimpleName();

    private static final String PROVIDER_KEY = "LOCATION_PROVIDER";
    private static final String SEARCH_REQUEST_DURATION_KEY = "SEARCH_REQUEST_DURATION";
    private static final String CURRENT_LOCATION_KEY = "CURRENT_LOCATION";

    private static final String LOCATION_DETERMINATION_EVENT = "LOCATION DETERMINATION";

    private static final String LOCATION_UPDATE_DURATION_KEY = "LOCATION_UPDATE_DURATION";

    private static final String LOCATION_PROVIDER_KEY = "LOCATION_PROVIDER";
    private static final String LOCATION_SET_KEY = "LOCATION_ENABLED";
    private static final String LOCATION_DETERMINATION_CONTEXT_KEY = "LOCATION_DETERMINATION_CONTEXT_KEY";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    protected static final int PHONE_READ_PERMISSION_REQUEST = 43;

    private LocationManager mLocationManager;
    /**
     * Start point for directions and the position sent with the background fetch. It is set from
     * the arguments or by onLocationRetrieved, and cleared by noLocationPermission.
     */
    private Location currentLocation;
    private String mBestProvider;

    /**
     * Written by handleCoupons on the background thread and read by toViews and onClick on the
     * main thread; null means that coupon slot stays hidden or does nothing when tapped.
     */
    private TMCoupon _coupon1;
    private TMCoupon _coupon2;
    /**
     * Stop id from the arguments, passed to TMLocationController for the fetch and to
     * ParkingDetailFragment on a parking tap.
     */
    private long _currentId;
    /**
     * Precision passed to KHMath.getStringFromDouble when formatting either price estimate.
     */
    private static final int DECIMAL_PRECISION = 3;
    private TextView _titleBarText;
    private TextView _cityStateText;

    private TextView _roadInfo;
    private TextView _priceEstimate;

    /**
     * Outside white label these dial the stop and open directions; in white label createMainView
     * relabels them as Customer Service and Sales Department, and both dial.
     */
    private KHImageTextButton _phoneCallButton;
    private KHImageTextButton _mapButton;

    /**
     * Bound only in white label, where they send feedback email and open directions; otherwise
     * they stay null and their row is hidden.
     */
    private KHImageTextButton _phoneCallButton2;
    private KHImageTextButton _mapButton2;

    /**
     * Bound only when the app is neither white label nor PFJ white label; otherwise null, which is
     * why toViews checks them before use.
     */
    private RelativeLayout _couponWidget1;
    private RelativeLayout _couponWidget2;
    /**
     * These parking views are bound only outside white label, matching the branch in toViews that
     * writes to them.
     */
    private ImageView _parkingStatusIndicator;
    private TextView _parkingStatusText;
    private TextView _parkingStatusLastUpdate;
    private View _parkingIndicator;
    /**
     * Bound in every mode because onClick compares every clicked view against its id first.
     */
    private View _parkingButton;
    /**
     * Last record passed to toViews, first from the cached JSON and then from the fetch; null
     * until one arrives, which onClick and showDirections check before reading it.
     */
    private TMPrice _selectedFuelstop;
    /**
     * Container of the services tray; setupServicesInTray hides it when there are no services to
     * list.
     */
    private View bottomSheet;
    /**
     * Set from the hideFuelPrices argument. When true, the price estimate is hidden.
     */
    private boolean shouldHideFuelPrice =  false;

    /**
     * Holds the JSON of a TMPrice; its "type" field decides in onCreateView whether it is rebuilt
     * as TMFuelPrice or TMLocation.
     */
    public static final String LOCATION_DATA = "locationData";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * When true, onCreateView gives the root view the asphalt background.
     */
    public static final String SET_BACKGROUND = "setBackground";

    /**
     * When true, toViews shows the less-IFTA price and reveals the tvLessIfta label instead of the
     * plain price.
     */
    public static final String IS_LESS_IFTA = "isLessIFTA";


    /**
     * Used when the caller already holds the record and a position, so the screen can render
     * before the fetch returns. This factory never sets SET_BACKGROUND, so no background image is
     * applied.
     */
    public static FuelbookLocationDetailsFragment newInstance(long fuelstopID, boolean hideFuelPrices, boolean isLessiftaFilterOn,
            Location currentLocation, TMPrice locationData){
        FuelbookLocationDetailsFragment fragment = new FuelbookLocationDetailsFragment();

        Bundle args = new Bundle();
        args.putLong("FuelstopId", fuelstopID);
        args.putBoolean("shouldHideFuelPrice", hideFuelPrices);
        // Coordinates are stored only for a non-null location; onCreateView rebuilds the position
        // only when both values are non-zero.
        if (currentLocation != null) {
            args.putDouble(LATITUDE, currentLocation.getLatitude());
            args.putDouble(LONGITUDE, currentLocation.getLongitude());
        }
        if (locationData != null) {
            // The data is stored as its JSON text so that onCreateView can parse it back into a
            // record of the same type.
            args.putString(LOCATION_DATA, locationData.getData().toString());
        }
        args.putBoolean(IS_LESS_IFTA, isLessiftaFilterOn);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Without cached data or coordinates, the header stays empty until GetFullFuelstopDetails
     * returns, and the fetch uses the id-only controller until a location arrives.
     */
    public static FuelbookLocationDetailsFragment newInstance(long fuelstopID, boolean hideFuelPrices, boolean isLessiftaFilterOn, boolean setBackground){
        FuelbookLocationDetailsFragment fragment = new FuelbookLocationDetailsFragment();

        Bundle args = new Bundle();
        args.putLong("FuelstopId", fuelstopID);
        args.putBoolean("shouldHideFuelPrice", hideFuelPrices);
        args.putBoolean(SET_BACKGROUND, setBackground);
        args.putBoolean(IS_LESS_IFTA, isLessiftaFilterOn);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The steps run in a set order. Views are bound before the cached record is rendered, because
     * toViews writes to the bound fields. The services child fragment is added under the tag
     * "services", which setupServicesInTray looks up; that method skips the tray when the lookup
     * finds nothing. The fetch starts last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fuelstop_details, container, false);
        if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
            // White-label builds paint the root view a fixed color; SET_BACKGROUND below can still
            // replace it with the asphalt drawable.
            rootView.setBackgroundColor(Color.parseColor("#191919"));
        }
        _currentId = getArguments().getLong("FuelstopId");
        shouldHideFuelPrice = getArguments().getBoolean("shouldHideFuelPrice", false);
        double lat = getArguments().getDouble(LATITUDE, 0);
        double lon = getArguments().getDouble(LONGITUDE, 0);
        // Both values must be non-zero. For example, latitude 0.0 with longitude -84.0 leaves
        // currentLocation null, so the fetch and directions run without a position.
        if (lat != 0 && lon != 0) {
            // The provider string is only a label for a Location built by hand from the stored
            // coordinates.
            currentLocation = new Location("me");
            currentLocation.setLatitude(getArguments().getDouble(LATITUDE));
            currentLocation.setLongitude(getArguments().getDouble(LONGITUDE));
        }

        createMainView(rootView);

        FragmentManager fragMan = getChildFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();

        Fragment fragment = new LocationDetailsServicesListFragment();
        fragTransaction.add(R.id.service_grid_holder,fragment,"services");
        fragTransaction.commit();

        // Cached data is rendered with updatePrice true, so the price passed in by the caller is
        // shown. A parse failure is printed and the fetch is left to fill the screen.
        String jsonString = getArguments().getString(LOCATION_DATA, null);
        if (jsonString != null) {
            JSONObject data = null;
            try {
                data = new JSONObject(jsonString);
                // A missing "type" makes get throw JSONException, which the catch below handles,
                // so nothing from the cache is rendered.
                String className = (String) data.get("type");
                if (className.equalsIgnoreCase("TMFuelPrice")) {
                    _selectedFuelstop = new TMFuelPrice(data);
                } else {
                    _selectedFuelstop = new TMLocation(data);
                }
                toViews(_selectedFuelstop, true, rootView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The fetch runs whether or not cached data was shown; onLocationRetrieved starts another
        // one, and each completed task renders its result again.
        new GetFullFuelstopDetails().execute();

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The listener answers through onLocationRetrieved or noLocationPermission.
        if (locationAwareFragmentListener != null) {
            locationAwareFragmentListener.requestLocation();
        }

        // Without this, onCreateOptionsMenu would not run, and the menu would not be cleared for
        // this screen.
        setHasOptionsMenu(true);

        // getBoolean would default to false anyway; the containsKey check also covers the factory
        // that never writes this key.
        if (getArguments().containsKey(SET_BACKGROUND) && getArguments().getBoolean(SET_BACKGROUND) == true) {
            rootView.setBackgroundResource(R.drawable.asphalt);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same "fuelbook" preferences file is read in createMainView for the services header
        // colors.
        SharedPreferences preferences = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("useDefaultColors", true) && preferences.contains("ColorCodeHeader") && !preferences.getString("ColorCodeHeader", null).isEmpty()){
            view.setBackgroundResource(R.drawable.road_bg);
            int white = ContextCompat.getColor(getContext(), R.color.white);
            _phoneCallButton.setUnselectedTint(white);
            _mapButton.setUnselectedTint(white);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, which clears any menu items and resets the
        // title when returning to this screen.
        getActivity().invalidateOptionsMenu();
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Location Details");
    }

    @Override
    public void onPause() {
        super.onPause();
        // _progressDialog is declared outside this class; dismissing and clearing it here keeps a
        // dialog from outliving the paused screen, and onPostExecute does the same when the fetch
        // finishes.
        if (_progressDialog != null && _progressDialog.isShowing()){
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only PHONE_READ_PERMISSION_REQUEST is matched, and its case takes no action, so a grant
        // or denial changes nothing on this screen.
        switch (requestCode) {
            case PHONE_READ_PERMISSION_REQUEST:
            {
                // The result is not acted upon.
            }
        }
    }

    @Override
    public void onLocationRetrieved(Location location) {
        // The fetch is repeated so the controller is built with coordinates this time.
        currentLocation = location;
        new GetFullFuelstopDetails().execute();
    }

    @Override
    public void noLocationPermission() {
        // With no position, directions open without a start address and later fetches use the
        // id-only controller.
        currentLocation = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Location Details");
        // Clearing removes items left by the activity or other fragments, so this screen shows no
        // menu actions.
        menu.clear();
    }

    /**
     * White-label builds compose service names from the location's flags in a fixed order. For
     * example, a stop with only hasTCH and hasDiesel lists fuelman, tch, diesel. Other builds hand
     * the location's own services array to the child fragment. Both paths hide the tray when the
     * list is empty and skip everything when the child fragment is not found.
     */
    private void setupServicesInTray(TMLocation selectedLocation, View view) {

        if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
            ArrayList<String> listOfServices = new ArrayList<String>();

            if (selectedLocation.hasEFS()) {
                listOfServices.add(getString(R.string.service_efs));
            }
            if (selectedLocation.hasComdata()) {
                listOfServices.add(getString(R.string.service_comdata));
            }
            if (selectedLocation.hasFleetOne()) {
                listOfServices.add(getString(R.string.service_fleet_one));
            }
            if (selectedLocation.hasTCH()) {
                // A TCH flag adds two entries, so the list can be longer than the number of flags
                // that are set.
                listOfServices.add(getString(R.string.service_fuelman));
                listOfServices.add(getString(R.string.service_tch));
            }
            if (selectedLocation.hasTChek()) {
                listOfServices.add(getString(R.string.service_tchek));
            }
            if (selectedLocation.hasTransFund()) {
                listOfServices.add(getString(R.string.service_transfund));
            }
            if (selectedLocation.hasVoyager()) {
                listOfServices.add(getString(R.string.service_voyager));
            }
            if (selectedLocation.hasWrightExpress()) {
                listOfServices.add(getString(R.string.service_wright_express));
            }
            if (selectedLocation.hasDiesel()) {
                listOfServices.add(getString(R.string.service_diesel));
            }
            if (selectedLocation.hasGasoline()) {
                listOfServices.add(getString(R.string.service_gasoline));
            }
            if (selectedLocation.hasDEFAtPump()) {
                listOfServices.add(getString(R.string.service_def));
            }
            if (selectedLocation.hasCNG()) {
                listOfServices.add(getString(R.string.service_cng));
            }
            if (selectedLocation.hasLNG()) {
                listOfServices.add(getString(R.string.service_lng));
            }
            if (selectedLocation.hasBioDiesel()) {
                listOfServices.add(getString(R.string.service_bio_diesel));
            }

            // When the child fragment is not found under "services", neither the list nor the tray
            // visibility changes.
            LocationDetailsServicesListFragment frag = (LocationDetailsServicesListFragment) getChildFragmentManager().findFragmentByTag("services");
            if (frag != null) {
                frag.setNamesArray(listOfServices);
                frag.setTimeServicesUpdated(selectedLocation.getLastUpdateForServices());
                if(listOfServices.size() == 0){
                    bottomSheet.setVisibility(View.GONE);
                } else {
                    bottomSheet.setVisibility(View.VISIBLE);
                }
            }
            // Returning here keeps the white-label path from also running the services-array path
            // below.
            return;
        }

        LocationDetailsServicesListFragment frag = (LocationDetailsServicesListFragment) getChildFragmentManager().findFragmentByTag("services");
        if (frag != null) {
            frag.setServicesArray(selectedLocation.getLocationServices());
            frag.setTimeServicesUpdated(selectedLocation.getLastUpdateForServices());
            // Zero services hides the tray; one service and two or more both show it.
            if (frag.getServicesCount() == 0) {
                bottomSheet.setVisibility(View.GONE);
            } else if (frag.getServicesCount() < 2) {
                bottomSheet.setVisibility(View.VISIBLE);
            } else {
                bottomSheet.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Binds the header, button and parking views and sets button icons, labels and listeners per
     * mode. White label turns the phone and map buttons into two dial buttons and shows a second
     * row for feedback and directions. The PFJ build hides parking and picks a retail or
     * discounted price label. Coupon widgets are bound only outside both white-label modes. This
     * must run before toViews and onViewCreated, which read these fields.
     */
    private void createMainView(View rootView) {
        _titleBarText = (TextView) rootView.findViewById(R.id.fuelstop_name);
        _cityStateText = (TextView) rootView.findViewById(R.id.city_state);
        _roadInfo = (TextView) rootView.findViewById(R.id.road_info);
        if (!((FBBaseActivity)getActivity()).isWhiteLabel()) {
            _phoneCallButton = (KHImageTextButton) rootView.findViewById(R.id.details_phone_icon);
            _phoneCallButton.setImageDrawableResource(R.drawable.phone_icon);

            _mapButton = (KHImageTextButton) rootView.findViewById(R.id.map_icon);
            // A resource flag selects the map icon for the PFJ white-label build.
            if (getResources().getBoolean(R.bool.is_pfj_white_label)) {
                _mapButton.setImageDrawableResource(R.drawable.vd_pfj_map);
            } else {
                _mapButton.setImageDrawableResource(R.drawable.map_icon);
            }
            _priceEstimate = (TextView) rootView.findViewById(R.id.fuel_price_estimate);
            _mapButton.setOnClickListener(this);
            _phoneCallButton.setOnClickListener(this);
            // The second button row is used only by white label, so it is hidden here.
            rootView.findViewById(R.id.button_row2).setVisibility(View.GONE);
        } else {
            // White label shows no pricing block; toViews also skips price text in this mode.
            rootView.findViewById(R.id.fuelstop_pricing_info).setVisibility(View.GONE);

            _phoneCallButton = (KHImageTextButton) rootView.findViewById(R.id.details_phone_icon);
            _phoneCallButton.setImageDrawableResource(R.drawable.phone_icon);
            _phoneCallButton.setLabel("Customer Service");
            _mapButton = (KHImageTextButton) rootView.findViewById(R.id.map_icon);
            // In white label the map button carries a phone icon, and onClick routes it to the
            // location's other phone number.
            _mapButton.setImageDrawableResource(R.drawable.phone_icon);
            _mapButton.setLabel("Sales Department");

            _phoneCallButton2 = (KHImageTextButton) rootView.findViewById(R.id.details_phone_icon2);
            _phoneCallButton2.setImageDrawableResource(R.drawable.email_icon);
            _phoneCallButton2.setLabel("Feedback");

            _mapButton2 = (KHImageTextButton) rootView.findViewById(R.id.map_icon2);
            _mapButton2.setImageDrawableResource(R.drawable.map_icon);
            _mapButton2.setLabel("Driving Directions");

            _priceEstimate = (TextView) rootView.findViewById(R.id.fuel_price_estimate);

            _mapButton.setOnClickListener(this);
            _phoneCallButton.setOnClickListener(this);
            _mapButton2.setOnClickListener(this);
            _phoneCallButton2.setOnClickListener(this);
            _mapButton.setLabelTextColor(Color.WHITE);
            _mapButton2.setLabelTextColor(Color.WHITE);
            _phoneCallButton.setLabelTextColor(Color.WHITE);
            _phoneCallButton2.setLabelTextColor(Color.WHITE);
        }
        // Bound in every mode because onClick reads its id first for every click.
        _parkingButton = rootView.findViewById(R.id.fuelstop_parking_info);
        if (!((FBBaseActivity)getActivity()).isWhiteLabel()) {
            _parkingStatusIndicator = (ImageView) rootView.findViewById(R.id.parking_status);
            _parkingStatusLastUpdate = (TextView) rootView.findViewById(R.id.last_update);
            _parkingIndicator = rootView.findViewById(R.id.parking_indicator);
            _parkingStatusText = (TextView) rootView.findViewById(R.id.parking_status_text);

        }
        if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
            _parkingButton.setVisibility(View.GONE);
            TextView fuelInfoLabel = (TextView) rootView.findViewById(R.id.fuel_price_label);
            // A non-empty discount fuel code selects the discounted label; an empty code selects
            // the retail label.
            if (((FBBaseActivity)getActivity()).getDiscountFuelCode().length() > 0) { //Discounted
                fuelInfoLabel.setText(R.string.pfj_diesel_filter_discounted);
            } else {
                fuelInfoLabel.setText(R.string.pfj_diesel_filter_retail);
            }
        }

        if (!((FBBaseActivity)getActivity()).isWhiteLabel() && !((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
            _couponWidget1 = (RelativeLayout) rootView.findViewById(R.id.coupon1);
            _couponWidget2 = (RelativeLayout) rootView.findViewById(R.id.coupon2);

            _couponWidget1.setOnClickListener(this);
            _couponWidget2.setOnClickListener(this);
        }

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        // The tray starts hidden for PFJ builds, but setupServicesInTray can make it visible again
        // when the services fragment reports any services.
        if (FuelbookApp.getInstance().isPFJWhiteLabel()) {
            bottomSheet.setVisibility(View.GONE);
            RelativeLayout rlServicesAmenities = rootView.findViewById(R.id.services_and_ammenities);
            SharedPreferences preferences = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
            // Here only the presence of ColorCodeHeader is checked, unlike onViewCreated, which
            // also requires it to be non-empty and default colors to be off.
            if (preferences.contains("ColorCodeHeader")){
                rlServicesAmenities.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
                TextView tvServicesAmenities = rootView.findViewById(R.id.tvServicesAmenities);
                tvServicesAmenities.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
        }
    }

    /**
     * Dispatches by view id. The parking button is checked first in all modes. White label then
     * maps its four buttons to calls, email and directions. Other builds map the map and phone
     * buttons, and anything else is treated as a coupon widget.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == _parkingButton.getId()) {
            if (fragmentListener != null ) {
                ParkingDetailFragment frag = ParkingDetailFragment.newInstance(_currentId);
                fragmentListener.addFragment(frag);
            }
        } else {
            if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
                if (v.getId() == _phoneCallButton.getId()) {
                    // Each step of the chain is null-checked, so a stop that is not loaded passes
                    // null, and makePhoneCall shows its "No number" alert.
                    makePhoneCall((_selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null
                            && _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() != null
                            ? _selectedFuelstop.getFuelPriceLocation().getPhoneNumber()
                            : null));
                } else if (v.getId() == _mapButton.getId()) {
                    // The second dial button uses the location's other phone number rather than
                    // the main one.
                    makePhoneCall((_selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null
                            && _selectedFuelstop.getFuelPriceLocation().getPhoneOther() != null
                            ? _selectedFuelstop.getFuelPriceLocation().getPhoneOther()
                            : null));
                } else if (v.getId() == _phoneCallButton2.getId()) {

                    // Builds a send intent to the configured support address. For a loaded stop,
                    // the body ends with "\n\nLocation: <name>\nID: <id>"; before any record
                    // arrives, only the configured message is sent.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // Subject and body come from TMAppConfiguration. The location's name and id
                    // are appended to the body once the fuelstop is loaded.
                    sendIntent.setType("plain/html");
                    String toEmail = TMAppConfiguration.supportEmailTo();
                    String subject = TMAppConfiguration.supportEmailSubject();
                    String text = TMAppConfiguration.supportEmailMessage() + (_selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null
                            ? " \n\nLocation: " + _selectedFuelstop.getFuelPriceLocation().getName()
                            + "\nID: " + _selectedFuelstop.getFuelPriceLocation().getId() : "");

                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // A chooser lets the user pick the email app instead of sending through a
                    // default handler.
                    startActivity(Intent.createChooser(sendIntent, "Choose email client."));

                } else if (v.getId() == _mapButton2.getId()) {
                    showDirections();
                }

            } else {
                if (v.getId() == _mapButton.getId()) {
                    showDirections();
                } else if (v.getId() == _phoneCallButton.getId()) {
                    makePhoneCall((_selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null
                            && _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() != null
                            ? _selectedFuelstop.getFuelPriceLocation().getPhoneNumber()
                            : null));
                } else {
                    // The coupon widgets.

                    TMCoupon coupon = null;
                    // shouldProceed becomes true only when the view matches a coupon widget.
                    // Together with the null check below, tapping a widget whose slot has no
                    // coupon does nothing.
                    boolean shouldProceed = false;

                    if (v.getId() == _couponWidget1.getId()) {
                        shouldProceed = true;
                        coupon = _coupon1;
                    } else if (v.getId() == _couponWidget2.getId()) {
                        shouldProceed = true;
                        coupon = _coupon2;
                    }

                    if (shouldProceed && coupon != null) {
                        // The coupon hit is recorded through the web service before the popup is
                        // built.
                        TMWebService.performCouponHit(getActivity(), coupon.getId());
                        final Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
                        SoundHelper.playPopup(getContext());
                        dialog.setContentView(R.layout.coupon_dialog_popup);
                        // The dialog window is stretched to fill the screen in both directions.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        TextView text = (TextView) dialog.findViewById(R.id.coupon_expires);
                        text.setText(String.format("Expires: %s", coupon.getTimeExpires()));

                        text = (TextView) dialog.findViewById(R.id.coupon_location);
                        text.setText(coupon.getLocation().getName());


                        text = (TextView) dialog.findViewById(R.id.coupon_description);
                        text.setText(coupon.getDetails());


                        text = (TextView) dialog.findViewById(R.id.coupon_name);
                        text.setText(coupon.getName());
                        ImageView couponImage = ((ImageView) dialog.findViewById(R.id.couponImage));
                        // The image loads only for a non-empty URL; otherwise the view is removed
                        // from the popup layout, whereas the inline widgets in toViews only make
                        // it invisible.
                        if (coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0 ) {
                            Picasso.get().load(coupon.getUrlForImage()).fit().centerCrop().into(couponImage);
                        } else {
                            couponImage.setVisibility(View.GONE);
                        }

                        // The close button clears the image and detaches the drawable's callback
                        // before dismissing, so the drawable no longer points back at the dialog's
                        // view.
                        dialog.findViewById(R.id.coupon_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reclaim memory immediately.

                                if (dialog != null) {
                                    ImageView imageView = ((ImageView) dialog.findViewById(R.id.couponImage));
                                    if (imageView != null) {
                                        Drawable drawable = imageView.getDrawable();

                                        if (drawable != null) {
                                            imageView.setImageDrawable(null);
                                            drawable.setCallback(null);
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });

                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; for
     * example, "5551234" becomes the URI "tel:5551234". Devices without phone ability get
     * alertNoPhone, and a null number gets a titled alert.
     */
    private void makePhoneCall(String number) {
        if (((FBBaseActivity)getActivity()).hasPhoneAbility()) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            if (number != null) {
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
            } else {
                ((FBBaseActivity)getActivity()).alertWithTitleAndMessage("No number for location",
                                                         "We're sorry, but this location does not have a phone " +
                                                         "number associated with it.");
            }
        } else {
            ((FBBaseActivity)getActivity()).alertNoPhone();
        }
    }

    /**
     * Builds a maps URL and opens it only in the Google Maps app. With position 40.1,-83.2 and a
     * stop at 41.0,-84.0 the query is "saddr=40.1,-83.2&daddr=41.0,-84.0". Without a position it
     * starts with "&daddr=". If no stop is loaded, showSettingsAlert is called instead.
     */
    private void showDirections() {
        if (_selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null) {
            StringBuilder maps = new StringBuilder("http://maps.google.com/maps?");

            if (currentLocation != null) {
                maps.append("saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
            }
            maps.append("&daddr=" + _selectedFuelstop.getFuelPriceLocation().getLatitude() + "," + _selectedFuelstop.getFuelPriceLocation().getLongitude());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(maps.toString()));
            intent.setPackage("com.google.android.apps.maps");
            // resolveActivity returns null when the maps package cannot handle the intent, so a
            // toast is shown instead of starting an activity that would fail.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "To support map directions, you must install Google Maps.", Toast.LENGTH_SHORT).show();
            }
        } else {
            ((FBBaseActivity)getActivity()).showSettingsAlert();
        }

    }

    /**
     * Stores the record, then writes the header, parking state, services tray, price, phone button
     * and coupon widgets. updatePrice is true for the cached record and false for the fetched one,
     * so the fetch never overwrites the price first shown. The header text is set before the
     * attachment check, so it is written even when the rest is skipped.
     */
    private void toViews(TMPrice location, boolean updatePrice, View rootView) {
        _selectedFuelstop = location;

        TMLocation selectedLocation = location.getFuelPriceLocation();
        TextView text = _titleBarText;
        text.setText(selectedLocation.getName() + "");
        text = _roadInfo;
        text.setText(selectedLocation.getAddress() + "");
        text = _cityStateText;
        // The city line is assembled as "City, ST 12345" from the city, state and postal code.
        text.setText(selectedLocation.getCity() + ", " + selectedLocation.getState() + " " + selectedLocation.getPostalCode());

        // After detachment getActivity() is null, and the mode checks below cast it, so everything
        // past the header is skipped.
        if (getActivity() == null || rootView == null) {
            return;
        }
        if (!((FBBaseActivity)getActivity()).isWhiteLabel()) {
            int parkingStatusAsInt = selectedLocation.getParkingStatus();
            // TMParkingStatus maps the same integer to both the icon resource and the description
            // text.
            int resource = TMParkingStatus.getStatusForIntValue(parkingStatusAsInt).getResourceId();
            _parkingStatusIndicator.setImageResource(resource);
            _parkingStatusLastUpdate.setText(selectedLocation.getParkingDateFormattedString());
            _parkingStatusText.setText(TMParkingStatus.getDescriptionForIntValue(parkingStatusAsInt));


            // For management-only parking the indicator is hidden and no click listener is
            // attached, so tapping the parking area does not open ParkingDetailFragment.
            if (selectedLocation.isParkingUpdateByManagementOnly()) {
                _parkingIndicator.setVisibility(View.INVISIBLE);
            } else {
                _parkingButton.setOnClickListener(this);
                _parkingIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            _parkingButton.setVisibility(View.GONE);
        }

        setupServicesInTray(selectedLocation, rootView);

        String phoneNumber = selectedLocation.getPhoneNumber();

        // INVISIBLE keeps the estimate's space in the layout, while the argument flag hides only
        // the text.
        if (shouldHideFuelPrice) {
            _priceEstimate.setVisibility(View.INVISIBLE);
        }


        // Price text and phone-button state are updated only outside white label and when the
        // record itself does not hide prices.
        if (!((FBBaseActivity)getActivity()).isWhiteLabel() && !_selectedFuelstop.hideFuelPrices()) {
            if (updatePrice) {
                // Reads the flag from the arguments; for example, a less-IFTA amount of 3.459
                // would be shown as "$" followed by the KHMath-formatted value.
                if(getArguments().getBoolean(IS_LESS_IFTA)){
                    TextView tvIFTA = (TextView) rootView.findViewById(R.id.tvLessIfta);
                    tvIFTA.setVisibility(View.VISIBLE);
                    _priceEstimate.setText(String.format("$%s", KHMath.getStringFromDouble(_selectedFuelstop.getFuelPriceAmountLessIFTA(), DECIMAL_PRECISION)));
                } else {
                    _priceEstimate.setText(String.format("$%s", KHMath.getStringFromDouble(_selectedFuelstop.getFuelPriceAmount(), DECIMAL_PRECISION)));
                }
            }

            // A null or empty number disables the button. Otherwise it is enabled only if the
            // device can place calls.
            if (phoneNumber == null || phoneNumber.length() == 0) {
                _phoneCallButton.setEnabled(false);
            } else {
                _phoneCallButton.setEnabled(((FBBaseActivity)getActivity()).hasPhoneAbility());
                _phoneCallButton.setOnClickListener(this);
            }
        }
        // The coupon slots chosen by handleCoupons are drawn here, and each widget is null-checked
        // because it is bound only outside both white-label modes.
        if (!((FBBaseActivity)getActivity()).isWhiteLabel() && !((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
            // Each filled slot shows details, name, expiry and terms; an empty slot hides its
            // widget entirely.
            if (_coupon1 != null && _couponWidget1 != null) {
                _couponWidget1.setVisibility(View.VISIBLE);
                text = ((TextView) _couponWidget1.findViewById(R.id.couponPriceInfo));
                text.setText(_coupon1.getDetails());
                text = ((TextView) _couponWidget1.findViewById(R.id.couponText));
                text.setText(_coupon1.getName());
                text = ((TextView) _couponWidget1.findViewById(R.id.couponExpiration));
                text.setText(_coupon1.getTimeExpires());
                text = ((TextView) _couponWidget1.findViewById(R.id.couponNotes));
                text.setText(_coupon1.getTerms());
                ImageView couponImage = ((ImageView) _couponWidget1.findViewById(R.id.couponImage));
                // An empty or missing image URL makes the image invisible but keeps its space in
                // the widget.
                if (_coupon1.getUrlForImage() != null && _coupon1.getUrlForImage().length() > 0 ) {
                    Picasso.get().load(_coupon1.getUrlForImage()).fit().centerCrop().into(couponImage);
                } else {
                    ((ImageView) _couponWidget1.findViewById(R.id.couponImage)).setVisibility(View.INVISIBLE);
                }

            } else if (_couponWidget1 != null) {
                _couponWidget1.setVisibility(View.GONE);
            }
            // The second slot follows the same rules as the first.
            if (_coupon2 != null && _couponWidget2 != null) {
                _couponWidget2.setVisibility(View.VISIBLE);
                text = ((TextView) _couponWidget2.findViewById(R.id.couponPriceInfo));
                text.setText(_coupon2.getDetails());
                text = ((TextView) _couponWidget2.findViewById(R.id.couponText));
                text.setText(_coupon2.getName());
                text = ((TextView) _couponWidget2.findViewById(R.id.couponExpiration));
                text.setText(_coupon2.getTimeExpires());
                text = ((TextView) _couponWidget2.findViewById(R.id.couponNotes));
                text.setText(_coupon2.getTerms());
                ImageView couponImage = ((ImageView) _couponWidget2.findViewById(R.id.couponImage));
                if (_coupon2.getUrlForImage() != null && _coupon2.getUrlForImage().length() > 0 ) {
                    Picasso.get().load(_coupon2.getUrlForImage()).fit().centerCrop().into(couponImage);
                } else {
                    ((ImageView) _couponWidget2.findViewById(R.id.couponImage)).setVisibility(View.INVISIBLE);
                }
            } else if (_couponWidget2 != null) {
                _couponWidget2.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs the network lookup off the main thread and returns the TMPrice (a TMLocation) to
     * onPostExecute. It reads currentLocation, _currentId and getContext() from the fragment on
     * the worker thread. It writes the coupon fields there before onPostExecute renders them.
     */
    class GetFullFuelstopDetails extends AsyncTask<Void, Void, TMPrice> {

        @Override
        protected TMPrice doInBackground(Void... params) {
            TMLocation location = null;
            TMLocationController tmLocationController = null;
            // With a position, the controller is built with coordinates; otherwise it is built
            // from the stop id alone.
            if (currentLocation != null) {
                tmLocationController = new TMLocationController(_currentId, currentLocation.getLatitude(),
                        currentLocation.getLongitude(), FuelbookApplicationType.NORMAL);
            } else {
                tmLocationController = new TMLocationController(_currentId, FuelbookApplicationType.NORMAL);
            }
            // A null context means the fragment is detached; the task then returns null, and
            // onPostExecute renders nothing.
            if (getContext() != null){
                location = tmLocationController.getLocation(getContext());
                if (location != null) {
                    TMLocation fuelStop = location.getFuelPriceLocation();
                    // Coupons come from the record's fuel price location; a missing location
                    // passes null, which clears both slots.
                    handleCoupons(fuelStop != null ? fuelStop.getCoupons() : null);
                }
            }
            return location;
        }

        /**
         * Chooses up to two coupons. An empty or null list clears both slots. One coupon fills
         * only the first slot. Two coupons are used in list order. Three or more get two random,
         * distinct indices.
         */
        private void handleCoupons(ArrayList<TMCoupon> coupons) {
            // Pick the two coupons to show.

            if (coupons == null || coupons.size() == 0) {
                _coupon1 = null;
                _coupon2 = null;
            } else if (coupons.size() == 1) {
                _coupon1 = coupons.get(0);
                _coupon2 = null;
            } else if (coupons.size() == 2) {
                _coupon1 = coupons.get(0);
                _coupon2 = coupons.get(1);
            } else {
                Random random = new Random();
                // The first index is uniform over the whole list.
                int index1 = random.nextInt(coupons.size());
                int index2 = -1, count = 0;

                // Try a maximum of 5 times to get a different second index.

                int limit = coupons.size();

                // Up to five draws try for a second index that differs from the first. For
                // example, with five coupons and index1 = 3, the loop stops at the first draw that
                // is not 3.
                while (count < 5) {
                    index2 = random.nextInt(limit);

                    if (index1 == index2) {
                        count++;
                    } else {
                        break;
                    }
                }

                // Couldn't get a different second index within 5 attempts, so
                // just grab the other element.

                if (index1 == index2) {
                    // If all five draws matched, the fallback picks 0, or 1 when the first index
                    // is 0; with at least three coupons both indices are in range and distinct.
                    if (index1 == 0) {
                        index2 = 1;
                    } else {
                        index2 = 0;
                    }
                }

                _coupon1 = coupons.get(index1);
                _coupon2 = coupons.get(index2);
            }
        }

        @Override
        protected void onPostExecute(TMPrice result) {
            // Skips all view work when the fragment is no longer attached, because toViews and
            // getView need a live view.
            if (isAdded() && !isDetached()) {
                Log.d("FLocationDetails", "The TMPrice result is: " + result);
                if (result != null) {
                    // updatePrice is false, so the fetched record refreshes everything except the
                    // price shown from the cached data.
                    toViews(result, false, getView());
                }
                // The progress dialog is dismissed only after the result is rendered; onPause
                // clears it if the screen is paused first.
                if (_progressDialog != null && _progressDialog.isShowing()){
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }
        }
    }

}
