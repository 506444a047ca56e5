/*
 * Shows a scrollable list of fuel prices held in a view model shared with the host activity, and
 * lets the user narrow it by fuel type. onViewCreated wires up the recycler, the optional
 * fuel-type radio group and two LiveData observers. Results flow from the view model into
 * setResults, which switches between the progress bar and the empty-state text before handing the
 * list to the adapter. A radio change goes through filterResultsWithButtonIndex, which pushes the
 * chosen type to the adapter and the registered Listener and then refreshes the empty-state text.
 * Tapping a price opens a details fragment through fragmentListener.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.FuelstopRecyclerAdapter;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMPrice;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FuelLocationsListFragment extends AdFragment implements IFBBaseFragment, FuelstopRecyclerAdapter.OnPriceClickListener {

    private RecyclerView recycler;
    public View _progressBar;
    private TextView _noResults;
    /**
     * Set from the isPreloaded argument in onCreateView and cleared as soon as any non-null result
     * list arrives.
     */
    private boolean showLoadingOnFirstEmpty = false;
    /**
     * Has an effect only together with the isPreloaded argument; see onCreateAnimation.
     */
    private boolean mNeedToAvoidAnimation = false;
    /**
     * Starts as diesel, so on white-label builds initializeListView hands diesel to the adapter
     * before any radio button is touched.
     */
    private TMFuelFilterType filterType = TMFuelFilterType.DIESEL;
    private FuelstopRecyclerAdapter _adapter;
    private RadioButton _dieselButton;
    private RadioButton _gasButton;
    private RadioButton _defButton;
    private RadioButton _cngButton;
    private RadioButton _lngButton;
    private MapListSwitchableMasterFragmentViewModel viewModel;
    private Location currentLocation;
    /**
     * Read from the optional "PowerSearch" argument and false when that key is absent.
     */
    boolean mPowerSearch;
    private Listener listener;

    public FuelLocationsListFragment (){

    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Tells the host which fuel type the user picked; it is called after the adapter has already
     * been updated.
     */
    public interface Listener{
        void setFuelFilterType(TMFuelFilterType filterType);
    }

    private static final String IS_PRELOADED = "isPreloaded";

    /**
     * The flag goes into the fragment arguments, which Android keeps when it recreates the
     * fragment; onCreateView and onCreateAnimation read it back from there.
     */
    public static FuelLocationsListFragment newInstance(boolean isPreloaded) {
        FuelLocationsListFragment fragment = new FuelLocationsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_PRELOADED, isPreloaded);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fuelbook_list, container, false);
        // getArguments() must not be null here, so instances are expected to come from
        // newInstance.
        showLoadingOnFirstEmpty = getArguments().getBoolean(IS_PRELOADED);
        mPowerSearch = getArguments().getBoolean("PowerSearch", false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so this list shares its results, sort order and best price with
        // the activity's other fragments.
        viewModel = new ViewModelProvider(getActivity()).get(MapListSwitchableMasterFragmentViewModel.class);
        if (((FBBaseActivity) getActivity()).isPFJWhiteLabel()) {
            view.findViewById(R.id.background).setBackgroundResource(R.drawable.darker_bg);
        }

        bindAdUI(view);
        recycler = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(linearLayoutManager);


        (((FBBaseActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        _progressBar = view.findViewById(R.id.search_progbar);

        _noResults = (TextView) view.findViewById(R.id.search_no_results);

        // The filter buttons are looked up only on white-label builds, and
        // filterResultsWithButtonIndex reads these fields, so the radio listener exists only when
        // they have been set.
        if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
            _dieselButton = (RadioButton) view.findViewById(R.id.filter_diesel);
            _gasButton = (RadioButton) view.findViewById(R.id.filter_gas);
            _defButton = (RadioButton) view.findViewById(R.id.filter_def);
            _cngButton = (RadioButton) view.findViewById(R.id.filter_cng);
            _lngButton = (RadioButton) view.findViewById(R.id.filter_lng);
            RadioGroup radioGroup = ((RadioGroup) view.findViewById(R.id.filter_group));
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    filterResultsWithButtonIndex(checkedId);
                }
            });

        }



        initializeListView();
        // Bound to the view lifecycle, so the observers stop when the view is destroyed and
        // register again when it is recreated.
        viewModel.getResults().observe(getViewLifecycleOwner(), (ArrayList<TMPrice> tmPrices) -> setResults(tmPrices));
        // The ordinal value itself is ignored; any change just makes the adapter re-read
        // isIftaView.
        viewModel.getSortOrdinal().observe(getViewLifecycleOwner(), (ordinal -> {
            _adapter.setIftaSorting(viewModel.isIftaView());
        }));

        SharedPreferences prefs = getContext().getSharedPreferences("fuelbook", FBBaseActivity.MODE_PRIVATE);
        // The darker background is used only when the user turned off the default colors and a
        // non-empty header color is stored; the contains check runs first so getString does not
        // fall back to its null default.
        if (!prefs.getBoolean("useDefaultColors", true) &&
                prefs.contains("ColorCodeHeader") &&
                !prefs.getString("ColorCodeHeader", null).isEmpty()) {
            view.setBackgroundResource(R.drawable.darker_bg);
        }


    }


    @Override
    public void onPriceClicked(TMPrice price) {
        // Without a fragmentListener, tapping a price does nothing.
        if (fragmentListener != null) {
            // Passes the location id, whether prices are hidden, the adapter's current IFTA
            // sorting flag, the location last given to setCurrentLocation (null if it was never
            // set) and the tapped price.
            FuelbookLocationDetailsFragment fragment = FuelbookLocationDetailsFragment.newInstance(
                    price.getFuelPriceLocation().getId(),
                    price.hideFuelPrices(),
                    _adapter.getIftaSorting(),
                    currentLocation, price
            );
            fragmentListener.addFragment(fragment, false);
        }
    }

    /**
     * Compares the checked view id with each button id in turn. Any id matching none of the first
     * four maps to LNG, including -1, which RadioGroup reports when the selection is cleared.
     */
    private void filterResultsWithButtonIndex(int index) {
        if (index == _dieselButton.getId()) {
            filterType = TMFuelFilterType.DIESEL;
        } else if (index == _gasButton.getId()) {
            filterType = TMFuelFilterType.GAS;
        } else if (index == _defButton.getId()) {
            filterType = TMFuelFilterType.DEF;
        } else if (index == _cngButton.getId()) {
            filterType = TMFuelFilterType.CNG;
        } else {
            filterType = TMFuelFilterType.LNG;
        }
        if (_adapter != null) {
            _adapter.setFuelFilterType(filterType);
        }

        if (null != listener){
            listener.setFuelFilterType(filterType);
        }

        updateUIBasedOnFilterType(filterType);
    }

    /**
     * newFuelString starts empty and each filter type gets its own message; the options menu is
     * invalidated in both branches.
     */
    private void updateUIBasedOnFilterType(TMFuelFilterType newFuelType) {
        String newFuelString = "";

        // INVISIBLE hides the text but keeps its layout space while the adapter has items.
        if (_adapter != null && _adapter.getItemCount() > 0) {
            _noResults.setVisibility(View.INVISIBLE);
        } else {
            switch (newFuelType) {
                case DIESEL:
                    newFuelString = "No Diesel Available";
                    break;

                case DEF:
                    newFuelString = "No DEF Available";
                    break;

                case CNG:
                    newFuelString = "No CNG Available";
                    break;

                case LNG:
                    newFuelString = "No LNG Available";
                    break;

                case GAS:
                    newFuelString = "No Gasoline Available";
                    break;
            }
            _noResults.setText(newFuelString);
            _noResults.setVisibility(View.VISIBLE);
        }

        (getActivity()).invalidateOptionsMenu();
    }


    /**
     * Can be called repeatedly. The adapter is built and attached only the first time; later calls
     * just show the recycler again and re-apply the current filter.
     */
    public void initializeListView() {
        if (_adapter == null) {
            _adapter = new FuelstopRecyclerAdapter(((FBBaseActivity) getActivity()).isWhiteLabel(),
                    ((FBBaseActivity) getActivity()).isPFJWhiteLabel());
            _adapter.setOnPriceClickListener(this);
            recycler.setAdapter(_adapter);
        }

        recycler.setVisibility(View.VISIBLE);

        if (((FBBaseActivity) getActivity()).isWhiteLabel()) {
            if (filterType != null) {
                _adapter.setFuelFilterType(filterType);
            }
        }
        (getActivity()).invalidateOptionsMenu();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The title comes from a resource flag rather than from the activity's isPFJWhiteLabel.
        boolean isPFJWhiteLabel = getContext().getResources().getBoolean(R.bool.is_pfj_white_label);
        if (isPFJWhiteLabel) {
            (((FBBaseActivity) getActivity()).getSupportActionBar()).setTitle("Diesel");
        } else {
            (((FBBaseActivity) getActivity()).getSupportActionBar()).setTitle("Fuel List");
        }

        // Attaches the existing adapter again on resume so the recycler rebinds its rows.
        if (_adapter != null) {
            recycler.setAdapter(_adapter);
        }
    }

    public void setNeedToAvoidAnimation(boolean needToAvoidAnimation) {
        mNeedToAvoidAnimation = needToAvoidAnimation;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // Both the setter flag and the isPreloaded argument must be true; otherwise the default
        // animation from super is used.
        if (mNeedToAvoidAnimation && getArguments().getBoolean(IS_PRELOADED)) {
            // An empty animation skips the transition for a preloaded list
            return new Animation() {
            };
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    /**
     * A null list means results are still loading, so the progress bar shows and the text is
     * removed. An empty list shows the no-results text and makes sure the list view is set up. A
     * non-empty list hides both. In every case the adapter then gets the IFTA flag, the best-price
     * id and the list.
     */
    public void setResults(List<TMPrice> fuelLocations) {
        if (fuelLocations == null) {
            _progressBar.setVisibility(View.VISIBLE);
            _noResults.setVisibility(View.GONE);

        } else {
            // Any delivered list, even an empty one, ends the first-load state.
            showLoadingOnFirstEmpty = false;

            if (fuelLocations == null) {
                _noResults.setVisibility(View.VISIBLE);
                _noResults.setText(R.string.connection_error_message);
            } else if (fuelLocations.size() == 0) {
                _progressBar.setVisibility(View.GONE);
                _noResults.setVisibility(View.VISIBLE);
                _noResults.setText(R.string.no_search_results);
                initializeListView();
            } else {
                _noResults.setVisibility(View.INVISIBLE);
                _progressBar.setVisibility(View.GONE);
            }
        }
        _adapter.setIftaSorting(viewModel.isIftaView());
        if (viewModel.getBestPrice() != null) {
            _adapter.setIdOfBestPrice(viewModel.getBestPrice().getId());
        } else {
            // -1 is the id passed when the view model has no best price.
            _adapter.setIdOfBestPrice(-1L);
        }
        _adapter.setFuelstops(fuelLocations);
        Timber.d("update adapter");
    }

    /**
     * Builds a dialog with one OK button that only dismisses it; any exception thrown by show is
     * caught here and not passed on.
     */
    private void showSearchControllerUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.search_cannot_load_engine_title)
                .setMessage(R.string.search_cannot_load_engine_body)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {

        }
    }

}
