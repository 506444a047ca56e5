/*
 * Builds the search screen: filter rows for state, highway, chain, services and route, plus a
 * search button whose label and enabled state follow the current selections. Selections live in
 * the FuelPriceSearchHelper singleton and the app's routing controller, and updateSearchFiltersUI
 * re-reads both whenever the fragment resumes, a location result arrives, permission is missing,
 * or filters are reset. Tapping a row pushes a filter list or routing fragment through
 * fragmentListener, and the button pushes either a nearby, filtered or route result fragment. The
 * "fuelbook" preferences control white-label branding and route hiding, and "RoutingBadge" counts
 * route taps so the badge can be retired.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.peldalio.fuelbook.EnterCodeActivity;
import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.RoutingRow;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import timber.log.Timber;

public class FuelbookSearchFragment
		extends AdFragment
		implements View.OnClickListener
{
	/**
	 * Request code for EnterCodeActivity; it is started from the activity, not the fragment, so
	 * the result is delivered to the activity's onActivityResult.
	 */
	public static int ENTER_CODE = 656;

	// logger
	private static final String TAG = "FuelbookSearchFragment";

    /**
     * Set only in onLocationRetrieved; while false and no filters or route are chosen, the quick
     * nearby search button stays disabled.
     */
    private boolean hasLoadedLocation = false;

	// Rows
	private SearchFilterRowEditText stateFilterRow;
	private SearchFilterRowEditText highwayFilterRow;
	private SearchFilterRowEditText chainFilterRow;
	private SearchFilterRowEditText servicesFilterRow;
	private RoutingRow routeFilterRow;

    // Buttons
	private Button searchButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search, container, false);

		// set up chain filter
		chainFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_chain_layout);
		// Text entry is turned off on every row, so the rows act only as tap targets that open
		// other screens through onClick.
		chainFilterRow.setPipVisible(true);
		chainFilterRow.setEditTextEnabled(false);

        // set up route filter
        routeFilterRow = (RoutingRow) view.findViewById(R.id.select_route_layout);
        routeFilterRow.setPipVisible(true);
		routeFilterRow.setEditTextEnabled(false);

		// White-label builds hide the chain and route rows; onResume can hide the route row again
		// through the hideRoutes preference.
		if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
			chainFilterRow.setVisibility(View.GONE);
			view.findViewById(R.id.select_chain_divider).setVisibility(View.GONE);
			routeFilterRow.setVisibility(View.GONE);

		}

		//bind ad
		bindAdUI(view);

		// set up state filter
		stateFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_state_layout);
		stateFilterRow.setPipVisible(true);
		stateFilterRow.setEditTextEnabled(false);
		
		// set up highway filter
		highwayFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_highway_layout);
		highwayFilterRow.setPipVisible(true);
		highwayFilterRow.setEditTextEnabled(false);		
		
		// set up services filter
		servicesFilterRow = (SearchFilterRowEditText) view.findViewById(R.id.select_services_layout);
		servicesFilterRow.setPipVisible(true);
		servicesFilterRow.setEditTextEnabled(false);
		
		// set up search button
		searchButton = (Button) view.findViewById(R.id.quick_search_button);
		searchButton.setOnClickListener(this);

		stateFilterRow.addOnClickListener(this);
		highwayFilterRow.addOnClickListener(this);
		chainFilterRow.addOnClickListener(this);

        servicesFilterRow.addOnClickListener(this);
        routeFilterRow.addOnClickListener(this);

        // Evaluated only when the view is created, so a new tap count takes effect the next time
        // the view is inflated.
        routeFilterRow.shouldShowBadge(shouldShowRoutingBadges());

		setHasOptionsMenu(true);

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The partner logo is loaded only when a URL has been stored, and Picasso fits it inside
        // the image view.
        SharedPreferences prefs = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (prefs.contains("UrlPartnerLogo")) {
            ImageView partnerLogoView = (ImageView) view.findViewById(R.id.ivPartnerLogo);
            Picasso.get().load(prefs.getString("UrlPartnerLogo", null))
                    .fit()
                    .centerInside()
                    .into(partnerLogoView);
        }

        // The short-circuit order matters: contains() is checked before getString(), so isEmpty()
        // is never called on a missing value.
        if (!prefs.getBoolean("useDefaultColors", true) && prefs.contains("ColorCodeHeader") && !(prefs.getString("ColorCodeHeader", null).isEmpty()))
            view.setBackgroundResource(R.drawable.road_bg);
    }

    private boolean shouldShowRoutingBadges() {
        int clicks = getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE)
                    .getInt("routingClicks", 0);
        // Counts 0 through 3 show the badge; after the fourth recorded route tap the stored count
        // is 4 and the badge is no longer shown.
        if (clicks <= 3) {
            return true;
        } else {
            return false;
        }
    }

    private void recordRoutingClick() {
        int clicks = getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE)
                .getInt("routingClicks", 0);
        // Read, increment and write back; apply() saves in the background, so the new count is
        // visible at once in memory.
        clicks++;
        getActivity().getSharedPreferences("RoutingBadge", Context.MODE_PRIVATE)
            .edit()
            .putInt("routingClicks", clicks)
            .apply();
    }

    @Override
    public void noLocationPermission() {
        // Refreshing without a location keeps the quick search button disabled, because
        // hasLoadedLocation stays false.
        updateSearchFiltersUI();
    }

    @Override
    public void onLocationRetrieved(Location location) {
        // A null location leaves the flag false, so the GPS hint stays visible and quick search
        // stays disabled.
        hasLoadedLocation = location != null;
        Timber.d("Location Retrieved");
        if (hasLoadedLocation && getView() != null) {
            View gps = getView().findViewById(R.id.tvGPS);
            if (gps != null)
                gps.setVisibility(View.GONE);
        }

        updateSearchFiltersUI();
    }

	@Override
    public void onResume() {
        super.onResume();

       // Runs on every resume, before the filter labels are rebuilt below.
       FuelPriceSearchHelper.Companion.getInstance().refreshCode();

        // Location arrives later through onLocationRetrieved or noLocationPermission, each of
        // which refreshes the filter UI again.
        if (locationAwareFragmentListener != null)
            locationAwareFragmentListener.requestLocation();

        // Refreshing here shows choices made in the filter fragments when the user navigates back
        // to this screen.
        updateSearchFiltersUI();

        if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon);
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("");
        } else
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Diesel");

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        // doPowerSearch reads the same flag, so a hidden route row also stops searches from going
        // to the route screen.
        if (prefs.getBoolean("hideRoutes", false))
            routeFilterRow.setVisibility(View.GONE);
    }
	
	private void showSearchProgressDialog()
	{
		// The dialog is stored in the inherited _progressDialog field and cannot be dismissed by
		// the user.
		_progressDialog = new ProgressDialog(this.getContext());
		_progressDialog.setTitle(R.string.search_please_wait);
		_progressDialog.setMessage(getResources().getString(R.string.search_loading));
		_progressDialog.setCancelable(false);
		_progressDialog.show();		
	}
	
	private void updateSearchFiltersUI()
	{
		// update filter text labels
        Log.d(TAG, "updateSearchFiltersUI");
		try
		{
			ArrayList<TMState> states;
			ArrayList<TMChain> chains;
			ArrayList<TMHighway> highways;
			ArrayList<TMService> services;
			
			// see if any filters are defined
			
			FuelPriceSearchHelper searchSettings = FuelPriceSearchHelper.Companion.getInstance();

			// Any filter makes the button a power search that is always enabled; with none, it
			// becomes quick nearby search and needs both location permission and a loaded
			// location.
			if (searchSettings.hasFilters())
			{
				searchButton.setText(getResources().getString(R.string.power_search));
                searchButton.setEnabled(true);
			}
			else
            {
				searchButton.setText(getResources().getString(R.string.quick_nearby_search));
                searchButton.setEnabled(((FBBaseActivity)getActivity()).hasLocationPermissions() && hasLoadedLocation);
            }
			
			// populate states
			states = searchSettings.getSelectedStates();
			if (states.size() > 0)
			{
				// ArrayList.toString() gives "[a, b]"; dropping the first and last characters
				// leaves "a, b" for the row label.
				stateFilterRow.setResultText(states.toString().substring(1, states.toString().length() - 1));
			}
			else
			{
				stateFilterRow.resetFilter();
			}

			// populate chains
			chains = searchSettings.getSelectedChains();
			if (chains.size() > 0)
			{
				chainFilterRow.setResultText(chains.toString().substring(1, chains.toString().length() - 1));
			}
			else
			{
				chainFilterRow.resetFilter();
			}
			
			// populate highways
			highways = searchSettings.getSelectedHighways();
			if (highways.size() > 0)
			{
				highwayFilterRow.setResultText(highways.toString().substring(1, highways.toString().length() - 1));
			}
			else
			{
				highwayFilterRow.resetFilter();
			}

			// populate services
			services = searchSettings.getSelectedServices();
			if (services.size() > 0)
			{
				servicesFilterRow.setResultText(services.toString().substring(1, services.toString().length() - 1));
			}
			else
			{
				servicesFilterRow.resetFilter();
			}
			
			// populate route
            FBRoutingController routingController = FuelbookApp.getRoutingController();
            // A stored route overrides the label chosen above and enables the button even when no
            // filters or location exist.
            if (routingController != null && routingController.hasRouteInfo()) {
                routeFilterRow.switchToRoutingView();
				searchButton.setText(getResources().getString(R.string.power_search));
				searchButton.setEnabled(true);
                routeFilterRow.setOrigin(routingController.getOrigin());
                routeFilterRow.setDestination(routingController.getDestination());
            } else
                routeFilterRow.switchToNormalView();

		} catch (Exception ex)
		{
			// An exception thrown at any step skips every row after it, leaving those labels
			// unchanged.
			ex.printStackTrace();
		}
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first leaves only the items from R.menu.search in the menu.
		menu.clear();
		inflater.inflate(R.menu.search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.mi_code) {
            Intent intent = new Intent(getActivity(), EnterCodeActivity.class);
            getActivity().startActivityForResult(intent, ENTER_CODE);
        }

        if (item.getItemId() == R.id.mi_reset) {
            doResetSearch();
        }

		// Every item is reported as handled, including ids this fragment does not act on.
		return true;
	}
	
	private void doQuickSearch()
	{
		SoundHelper.playOrangeButton(getContext());
		// Quick search passes false as the first argument; doPowerSearch passes true.
		MapListSwitchableMasterFragment fragment = MapListSwitchableMasterFragment.newInstance(false, false);

        // Without a listener no screen opens, but the sound has already played and the analytics
        // event is still logged.
        if (fragmentListener != null) {
            fragmentListener.addFragment(fragment);
        }

        if (getContext()!=null) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("search_nearby", null);
        }
	}
	
	private void doPowerSearch()
	{
		SoundHelper.playOrangeButton(getContext());
        SharedPreferences prefs = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        // The route screen opens only when a controller exists, holds route info and hideRoutes is
        // false; otherwise the filtered map and list screen opens.
        if (!(FuelbookApp.getRoutingController() == null || !FuelbookApp.getRoutingController().hasRouteInfo() || prefs.getBoolean("hideRoutes", false))) {
            if (getContext()!=null) {
                FirebaseAnalytics.getInstance(getContext()).logEvent("search_route", null);
            }

            RouteSelectFragment fragment = new RouteSelectFragment();

            if (fragmentListener != null) {
                fragmentListener.addFragment(fragment);
            }
        } else {
            MapListSwitchableMasterFragment fragment = MapListSwitchableMasterFragment.newInstance(true, false);

            if (fragmentListener != null) {
                fragmentListener.addFragment(fragment);
            }
        }

        // search_power and search_total are logged for both branches, so a route search logs three
        // events.
        if (getContext()!=null) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("search_power", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("search_total", null);
        }
	}
	
	private void doResetSearch()
	{
		SoundHelper.playOrangeButton(getContext());
		FuelPriceSearchHelper searchSettings = FuelPriceSearchHelper.Companion.getInstance();
		// Filters and the route are both cleared, so the refresh below turns the button back into
		// quick nearby search.
		searchSettings.resetFilters();

        if (FuelbookApp.getRoutingController() != null)
            FuelbookApp.getRoutingController().resetRouteInfo();
		
		updateSearchFiltersUI();
	}

    private void showRouting() {
        if (fragmentListener != null) {
            fragmentListener.addFragment(new RoutingFragment());
            // A tap is counted only when the routing screen actually opens.
            recordRoutingClick();
        }
    }
	
	private void showFilter(SearchFilterListFragment.filterType type) {
		SearchFilterListFragment frag = SearchFilterListFragment.newInstance(type);
        if (fragmentListener != null) {
            fragmentListener.addFragment(frag);
        }
	}

	@Override
	public void onClick(View v)
	{
		// take action based on button clicked
		// these will change filter view with fragment or perform search action
		if (v == searchButton)
		{
			FuelPriceSearchHelper helper = FuelPriceSearchHelper.Companion.getInstance();
			// Same rule as the button label in updateSearchFiltersUI: any filter or a stored route
			// means a power search, otherwise a nearby search.
			if (helper.hasFilters() || (FuelbookApp.getRoutingController() != null && FuelbookApp.getRoutingController().hasRouteInfo()))
			{
				doPowerSearch();
			}
			else
			{
				doQuickSearch();
			}
		}
		else if (v == stateFilterRow)
		{
			// Each filter row opens the same list fragment, set up with that row's filter type.
			showFilter(SearchFilterListFragment.filterType.state);
		}
		else if (v == highwayFilterRow)
		{	
			showFilter(SearchFilterListFragment.filterType.highway);
		}
		else if (v == chainFilterRow)
		{	
			showFilter(SearchFilterListFragment.filterType.chain);
		}
		else if (v == servicesFilterRow)
		{	
			showFilter(SearchFilterListFragment.filterType.service);
		}
		else if (v == routeFilterRow) {
		    // The route row opens the routing screen and advances the badge counter.
		    showRouting();
        }
	}

    /**
     * The inherited request hook does nothing in this fragment.
     */
    @Override
    protected void handleRequest(int requestCode) {

    }
}
