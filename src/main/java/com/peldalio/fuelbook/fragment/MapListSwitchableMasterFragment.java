/*
 * Hosts a map child fragment and an optional list child fragment that show the same fuel price
 * results from an activity-scoped view model, and switches between them from the options menu.
 * Results come from a power search, from a quick search at the device location, or, when the
 * fragment is preloaded, from the route results held by FuelPriceSearchHelper. Each new full
 * result list is sorted by the current sort ordinal and filtered by the chosen fuel type through
 * the view model. The map child is then told the filter. The options menu stays empty until
 * results arrive or the fragment is preloaded.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMSortType;
import com.peldalio.fuelbookshared.model.TMWLSortType;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;

public class MapListSwitchableMasterFragment extends AdFragment implements FuelLocationsListFragment.Listener {
    /**
     * Argument key. When true, results already exist in FuelPriceSearchHelper, so no search is
     * started and the map is shown first.
     */
    private static final String IS_PRELOADED = "isPreloaded";
    private LocationsMapFragment locationsMapFragment;
    private FuelLocationsListFragment locationsListFragment;
    /**
     * Changed only by switchToList, switchToMap and state restore; it decides the toggle item's
     * title and whether ad calls reach the list.
     */
    private DisplayState state = DisplayState.map;
    /**
     * Index of the last applied sort. sortListWithType compares against it to skip repeated sorts.
     * Popup choices are passed as their position in sortTypes, so that list's order is taken to be
     * the sort enum's order.
     */
    private int _sortOrdinal = 0;
    private MapListSwitchableMasterFragmentViewModel viewModel;
    private Location currentLocation;
    boolean mPowerSearch;
    /**
     * While false, onCreateOptionsMenu clears the menu instead of inflating it.
     */
    private boolean shouldDisplayMenu = false;
    private ArrayList<String> sortTypes;
    private enum DisplayState {
        map,
        list
    }
    private static final String CAMERA_POSITION = "cameraPosition";

    private TMFuelFilterType fuelFilterType;
    /**
     * Identity of the last full list that the results observer sorted, used to ignore the same
     * list when it is posted again.
     */
    private ArrayList<TMPrice> sortedResults;

    /**
     * Preloaded variant: the camera position goes to the map child, and PowerSearch is absent, so
     * it reads as false.
     */
    public static MapListSwitchableMasterFragment newInstance(CameraPosition cameraPosition) {
        MapListSwitchableMasterFragment mapListSwitchableMasterFragment = new MapListSwitchableMasterFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CAMERA_POSITION, cameraPosition);
        bundle.putBoolean(IS_PRELOADED, true);
        mapListSwitchableMasterFragment.setArguments(bundle);
        return mapListSwitchableMasterFragment;
    }

    /**
     * No camera position is stored here, so the map child is created with a null camera position.
     */
    public static MapListSwitchableMasterFragment newInstance(boolean isPowerSearch, boolean isPreloaded) {
        MapListSwitchableMasterFragment mapListSwitchableMasterFragment = new MapListSwitchableMasterFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("PowerSearch", isPowerSearch);
        bundle.putBoolean(IS_PRELOADED, isPreloaded);

        mapListSwitchableMasterFragment.setArguments(bundle);
        return mapListSwitchableMasterFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The label list must match the enum that sortListWithType uses for the same flavour,
        // because a label's position becomes the sort ordinal.
        if (((FBBaseActivity) getActivity()).isWhiteLabel()){
            sortTypes = TMWLSortType.getArrayList(getResources());
        } else {
            sortTypes = TMSortType.getArrayList(getResources());
        }
        mPowerSearch = getArguments().getBoolean("PowerSearch", false);

        final View view = inflater.inflate(R.layout.fragment_map_list_switchable_master, container, false);
        CameraPosition cameraPosition = getArguments().getParcelable(CAMERA_POSITION);
        // Child fragments are only added on first creation. After recreation the restored ones are
        // taken back, and a restored list means the list was showing.
        if (savedInstanceState == null) {
            boolean isPreloaded = getArguments().getBoolean(IS_PRELOADED, false);
            if (!isPreloaded) {
                // When not preloaded, the list is shown first without animation. switchToList
                // returns early if fragmentListener is still null, and the map then stays in view.
                switchToList(false);

            } else {
                // Preloaded results already exist, so the menu can appear at once while the map
                // stays visible.
                shouldDisplayMenu = true;
            }
            locationsMapFragment = LocationsMapFragment.newInstance(cameraPosition);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_frag_holder, locationsMapFragment)
                    .commit();

        } else {
            locationsMapFragment = (LocationsMapFragment) getChildFragmentManager().findFragmentById(R.id.map_frag_holder);
            locationsListFragment = (FuelLocationsListFragment) getChildFragmentManager().findFragmentById(R.id.list_frag_holder);
            if (locationsListFragment != null) {
                locationsListFragment.setListener(this);
                state = DisplayState.list;
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the activity, so its data outlives this fragment's view.
        // resetData runs before any observer is attached.
        viewModel = new ViewModelProvider(getActivity()).get(MapListSwitchableMasterFragmentViewModel.class);
        viewModel.resetData();
        boolean isPreloaded = getArguments().getBoolean(IS_PRELOADED, false);
        // A power search starts right away because it needs no location. A quick search waits for
        // onLocationRetrieved.
        if (!isPreloaded && mPowerSearch){
            viewModel.doPowerSearch();
        }
        // White-label builds always start sorted by distance. Other builds use the stored
        // defaultSort, or 0 when none is saved.
        if (getResources().getBoolean(R.bool.is_white_label)) {
            viewModel.getSortOrdinal().setValue(TMSortType.DISTANCE.ordinal());
        } else {
            SharedPreferences preferences = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
            int defaultSort = preferences.getInt("defaultSort", 0);
            viewModel.getSortOrdinal().setValue(defaultSort);
        }
        // The observer passes forceSort false, so it acts only when the value differs from
        // _sortOrdinal. Example: defaultSort 2 with _sortOrdinal 0 triggers a sort and sets
        // _sortOrdinal to 2. The setValue(2) that sortListWithType makes itself then finds them
        // equal and returns.
        viewModel.getSortOrdinal().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer sortOrdinal) {
                sortListWithType(sortOrdinal, false);
            }
        });
        viewModel.getResults().observe(getViewLifecycleOwner(), new Observer<ArrayList<TMPrice>>() {
            @Override
            public void onChanged(ArrayList<TMPrice> tmPrices) {
                // A new full list (a search's, or the stored route results) is sorted and filtered
                // once. Sorting posts that same list back and filtering posts a copy, so neither
                // is handled again.
                if (tmPrices != null && tmPrices == viewModel.getFullResults() && tmPrices != sortedResults) {
                    sortedResults = tmPrices;
                    sortListWithType(_sortOrdinal, true);
                }
                // Any post enables the menu, including re-posts caused by sorting or filtering.
                shouldDisplayMenu = true;
                setHasOptionsMenu(true);
                getActivity().invalidateOptionsMenu();
            }
        });
        if (getArguments().getBoolean(IS_PRELOADED, false)){
            sortListWithType(_sortOrdinal, false);
            viewModel.determineBestPrice();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (((FBBaseActivity)getActivity()).isWhiteLabel()) {
            ((FBBaseActivity)getActivity()).getSupportActionBar().setIcon(null);
        }
        if (getContext().getResources().getBoolean(R.bool.is_pfj_white_label)) {
            ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Diesel");
        } else {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Fuel List");
        }
        // The toggle item is relabelled "Map" while the list is showing, so the label always names
        // the view the tap switches to.
        if (shouldDisplayMenu) {
            inflater.inflate(R.menu.route_search_results, menu);
            if (state == DisplayState.list) {
                menu.getItem(0).setTitle("Map");
            }
        } else {
            // This clears the whole menu, including items that the activity or other fragments
            // added.
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A location is requested on each resume, and the answer comes back through
        // onLocationRetrieved or noLocationPermission.
        if (locationAwareFragmentListener != null)
            locationAwareFragmentListener.requestLocation();
    }

    @Override
    public void onLocationRetrieved(Location location) {
        this.currentLocation = location;
        // The view model gets the coordinates before any search, on every retrieval.
        viewModel.updateLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
        boolean isPreLoaded =  getArguments().getBoolean(IS_PRELOADED);
        if (!isPreLoaded) {
            if (!mPowerSearch) {
                // Each retrieval, and so each resume, starts a new quick search around the fix. A
                // power search was already started in onViewCreated.
                viewModel.doQuickSearch(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }else {
            // postValue delivers on a later main-thread pass, so setFullResults on the next line
            // has run by then. If the helper returns the same list both times, the observer's
            // identity check matches and the list is sorted once.
            viewModel.getResults().postValue(FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults());
            viewModel.setFullResults(FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults());
            viewModel.determineBestPrice();
            // Only a list child that is attached receives the location.
            if (locationsListFragment != null && locationsListFragment.isAdded() && !locationsListFragment.isDetached()) {
                locationsListFragment.setCurrentLocation(currentLocation);
            }
        }

    }

    /**
     * Without a location no quick search can run, so only a power search or preloaded route
     * results can fill the view. The list child gets a null location.
     */
    @Override
    public void noLocationPermission() {
        if (locationsListFragment != null && locationsListFragment.isAdded() && !locationsListFragment.isDetached()) {
            locationsListFragment.setCurrentLocation(null);
        }
        if (mPowerSearch || getArguments().getBoolean(IS_PRELOADED))
        {
            boolean isPreLoaded =  getArguments().getBoolean(IS_PRELOADED);
            if(!isPreLoaded) {
                viewModel.doPowerSearch();
            } else {
                viewModel.getResults().postValue(FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults());
                viewModel.setFullResults(FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults());
                viewModel.determineBestPrice();
            }
        }
    }

    /**
     * The list child is created once and reused. replace puts it in the list holder above the map.
     * If fragmentListener is null, nothing happens and state stays map.
     */
    private void switchToList(boolean animate) {
        if(fragmentListener == null) {
            return;
        }
        if (locationsListFragment == null) {
            locationsListFragment = FuelLocationsListFragment.newInstance(true);
            locationsListFragment.setListener(this);


        }
        if (animate) {
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).replace(R.id.list_frag_holder, locationsListFragment).commit();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.list_frag_holder, locationsListFragment).commit();
        }
        // The flag is set 600 ms after the transaction is committed. switchToMap sets it back to
        // false before removing the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locationsListFragment.setNeedToAvoidAnimation(true);
            }
        }, 600);
        state = DisplayState.list;
    }
    private void switchToMap() {
        // locationsListFragment is non-null here, because state becomes list only after that
        // fragment has been created or restored.
        locationsListFragment.setNeedToAvoidAnimation(false);
        // Removing the list child shows the map beneath it. The instance is kept so the next
        // switchToList reuses it.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).remove(locationsListFragment).commit();
        state = DisplayState.map;
    }
    @Override
    public void setFuelFilterType(final TMFuelFilterType fuelFilterType) {
        // After filtering, the sort is forced so the filtered set follows the current ordinal even
        // though the ordinal has not changed.
        viewModel.filterListForFilterType(fuelFilterType);
        this.fuelFilterType = fuelFilterType;

        sortListWithType(_sortOrdinal, true);
    }

    /**
     * Runs only when the ordinal changes or forceSort is true. The LiveData is updated after
     * _sortOrdinal, so the echoed observer call is ignored. In standard builds, any ordinal that
     * is neither DISTANCE nor PRICE uses LESS_IFTA_SORT. In white-label builds, non-distance sorts
     * use the fuel-type price comparator when a filter is set.
     */
    protected void sortListWithType(int newType, boolean forceSort) {
        if (_sortOrdinal != newType || forceSort) {
            _sortOrdinal = newType;
            viewModel.getSortOrdinal().setValue(_sortOrdinal);
            if (getResources().getBoolean(R.bool.is_white_label)) {
                if (_sortOrdinal == TMWLSortType.DISTANCE.ordinal()) {

                    viewModel.sortForSortType(TMPrice.DISTANCE_SORT);

                } else {
                    if (fuelFilterType == null) {
                        viewModel.sortForSortType(TMPrice.FUEL_RATE_SORT);
                    } else {
                        viewModel.sortForSortType(TMPrice.QF_COMPARATOR_FOR_PRICE(fuelFilterType));
                    }
                }
                // Only white-label builds filter again after sorting.
                if (fuelFilterType != null) {
                    viewModel.filterListForFilterType(fuelFilterType);
                }


            } else {
                if (_sortOrdinal == TMSortType.DISTANCE.ordinal()) {
                    viewModel.sortForSortType(TMPrice.DISTANCE_SORT);

                } else if (_sortOrdinal == TMSortType.PRICE.ordinal()) {
                    viewModel.sortForSortType(TMPrice.FUEL_RATE_SORT);
                } else {
                    viewModel.sortForSortType(TMPrice.LESS_IFTA_SORT);
                }
            }

            // This sets only the flag. The menu is redrawn on the next invalidation.
            if (locationsListFragment != null && locationsListFragment.isAdded() && !locationsListFragment.isDetached()) {
                shouldDisplayMenu = true;
            }

            // The map gets the filter type after each applied sort, and the filter type may be
            // null.
            if (locationsMapFragment != null && locationsMapFragment.isAdded() && !locationsMapFragment.isDetached()) {
                locationsMapFragment.setFuelFilterType(fuelFilterType);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mi_list) {
            if (state == DisplayState.map) {
                switchToList(true);
            } else {
                switchToMap();
            }
            // Invalidating makes onCreateOptionsMenu run again so the toggle title follows the new
            // state.
            getActivity().invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.mi_sort) {
            // The popup is anchored to the action view that has the item's id. Entries are labels,
            // so a tap is mapped back to an ordinal by the label's position in sortTypes.
            PopupMenu popupMenu = new PopupMenu(getContext(), getActivity().findViewById(item.getItemId()));
            for (String s : sortTypes) {
                popupMenu.getMenu().add(s);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int newSort = sortTypes.indexOf(item.getTitle().toString());
                    if (_sortOrdinal != newSort) {
                        sortListWithType(newSort, false);
                    }
                    return true;
                }
            });
            popupMenu.show();
            return true;
        } else if (item.getItemId() == android.R.id.home){
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSearchControllerUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.search_cannot_load_engine_title)
                .setMessage(R.string.search_cannot_load_engine_body)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
        // Any exception from showing the dialog is caught and ignored.
        try {
            builder.show();
        } catch (Exception e) {
        }
    }


    @Override
    public void hideAd() {
        // Ad calls reach the list only while it is showing. In map state they do nothing.
        if (state == DisplayState.list) {
            if (locationsListFragment != null) {
                locationsListFragment.hideAd();
            }
        }

    }

    @Override
    public void updateAdView() {
        if (state == DisplayState.list) {
            if (locationsListFragment != null) {
                locationsListFragment.updateAdView();
            }
        }
    }


}
