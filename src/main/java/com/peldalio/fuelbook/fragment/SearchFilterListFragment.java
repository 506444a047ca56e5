/*
 * Shows one filter list, picked by a filterType, where the user selects entries, clears them and,
 * for state and highway lists, re-sorts them. The list kind travels as an enum ordinal in the
 * fragment arguments. onCreateView decodes it, decides whether sorting is offered and loads the
 * sort labels. onResume then builds the matching adapter from the current sort label and titles
 * the action bar. Clear and Sort menu items act on that adapter through casts that depend on type,
 * while adapter callbacks hide the progress bar and go back.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.ChainAdapter;
import com.peldalio.fuelbook.adapters.GoodyearServiceAdapter;
import com.peldalio.fuelbook.adapters.HighwayAdapter;
import com.peldalio.fuelbook.adapters.IMultiSelectAdapterListener;
import com.peldalio.fuelbook.adapters.ServiceAdapter;
import com.peldalio.fuelbook.adapters.SingleStateServiceAdapter;
import com.peldalio.fuelbook.adapters.StateAdapter;
import com.peldalio.fuelbookshared.controller.HighwayController;
import com.peldalio.fuelbookshared.controller.StateController;

import java.util.ArrayList;

public class SearchFilterListFragment extends FBBaseFragment implements IMultiSelectAdapterListener {

    /**
     * Argument key under which newInstance stores the list kind's ordinal and onCreateView reads
     * it back.
     */
    private static final String TYPE = "type";
    /**
     * Item ids passed to menu.add in onCreateOptionsMenu and matched against getItemId in
     * onOptionsItemSelected.
     */
    private static final int MI_SORT = 603;
    private static final int MI_CLEAR = 604;
    /**
     * Sort labels shown in the Sort popup; only the state, singleState and highway branches of
     * onCreateView assign it, and only those paths read it.
     */
    private ArrayList<String> searchOptions;

    /**
     * Values are stored by ordinal, so reordering these constants changes which list an existing
     * argument bundle opens.
     */
    public enum filterType {
        state, highway, chain, service, singleState, goodyearServices
    }

    private boolean isSortable = false;
    private filterType type;
    private ListView listView;
    private BaseAdapter _adapter;
    private ProgressBar _progBar;
    private TextView _noConnection;
    private String selectedSearchType;

    /**
     * Only the ordinal goes into the arguments, so the kind survives fragment recreation through
     * the saved arguments.
     */
    public static SearchFilterListFragment newInstance(filterType type) {
        SearchFilterListFragment fragment = new SearchFilterListFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment, which then relies
     * on the arguments set by newInstance.
     */
    public SearchFilterListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter_list, container, false);
        _noConnection = (TextView) rootView.findViewById(R.id.no_connection);

        // Maps the stored ordinal back to a constant; an ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        type = filterType.values()[getArguments().getInt(TYPE)];
        _progBar = (ProgressBar) rootView.findViewById(R.id.progbar);
        listView = (ListView) rootView.findViewById(R.id.list_view);

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (type == filterType.state || type == filterType.singleState) {
            // State lists, single-state included, get a Sort item only when the activity is not
            // white label.
            isSortable = !((FBBaseActivity) getActivity()).isWhiteLabel();
            searchOptions = StateController.StateType.getFilterTypes();
        } else if (type == filterType.highway) {
            isSortable = true;
            searchOptions = HighwayController.HighwayType.getFilterTypes();

            if(((FBBaseActivity) getActivity()).isWhiteLabel()){
                // For white label the final highway sort label is dropped, so a list of four
                // labels leaves three in the popup.
                searchOptions.remove(searchOptions.size()-1);
            }
        }else{
            isSortable = false;
        }
        // Forces the options menu to be rebuilt so onCreateOptionsMenu sees the isSortable value
        // just set.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decodes the kind again if onCreateView has not set it, since every branch below depends
        // on it.
        if (type == null) {
            type = filterType.values()[getArguments().getInt(TYPE)];
        }

        String title;
        if (type == filterType.state) {
            // The first sort label is the default; once set, the field keeps the user's choice
            // across later resumes.
            if (selectedSearchType == null) {
                selectedSearchType = searchOptions.get(0);
            }

            title = getResources().getString(R.string.select_3_prompt);
            // The adapter is rebuilt on every resume from selectedSearchType, which the popup
            // updates, so a sort picked there is kept when the fragment resumes.
            _adapter = new StateAdapter(StateController.StateType.getStateType(selectedSearchType), this);
        } else if (type == filterType.singleState) {
            if (selectedSearchType == null) {
                selectedSearchType = searchOptions.get(0);
            }

            // Gets the app's shared service search controller plus the chosen state grouping, and
            // reports back to this fragment.
            _adapter = new SingleStateServiceAdapter(
                    getActivity(),
                    FuelbookApp.getServiceSearchController(),
                    StateController.StateType.getStateType(selectedSearchType),
                    this);
            title = "Select a state";
        } else if (type == filterType.chain) {
            title = getResources().getString(R.string.select_3_prompt);
            _adapter = new ChainAdapter(this);
        } else if (type == filterType.highway) {
            title = getResources().getString(R.string.select_3_prompt);
            if (selectedSearchType == null) {
                selectedSearchType = searchOptions.get(0);
            }
            _adapter = new HighwayAdapter(HighwayController.HighwayType.getHighwayType(selectedSearchType), this);
        } else if(type == filterType.goodyearServices){
            // Built from the controller's available services and, unlike the other adapters, not
            // given this fragment as a listener.
            _adapter = new GoodyearServiceAdapter(getActivity(), FuelbookApp.getServiceSearchController().getAvailableServices());
            title = "Available Services";
        }else{
            title = getResources().getString(R.string.select_3_prompt);
            _adapter = new ServiceAdapter(getActivity(), this);
        }

        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(title);
        // White-label builds also clear the action bar icon after setting the title.
        if(((FBBaseActivity) getActivity()).isWhiteLabel()){
            ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        }

        listView.setAdapter(_adapter);
        // An adapter with no rows, for example getCount() of 0, reveals the no-connection message
        // instead of an empty list.
        if (_adapter != null && _adapter.getCount() <= 0) {
            _noConnection.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    // override to provide custom menu for buttons
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items the activity contributed, so the bar shows only Clear and, when
        // sortable, Sort.
        menu.clear();
        menu.add(0, MI_CLEAR, 0, "Clear")
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // if this is a sortable menu, show the sort menu item
        if (isSortable) {
            menu.add(0, MI_SORT, 0, "Sort")
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == MI_SORT) {

            // The popup is anchored to the action-bar view found by the Sort item's id, and lists
            // each label in searchOptions.
            final PopupMenu popupMenu = new PopupMenu(getContext(), getActivity().findViewById(item.getItemId()));
            for (final String filterTypeText : searchOptions) {
                popupMenu.getMenu().add(filterTypeText);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The single-state list keeps its own title; the other sortable lists are
                    // reset to the select prompt.
                    if (type != filterType.singleState) {
                        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.select_3_prompt));
                    }
                    String selectedFilter = item.getTitle().toString();
                    // Stored so the adapter rebuilt in the next onResume uses the same grouping.
                    selectedSearchType = selectedFilter;

                    // Each cast matches the adapter that onResume created for that kind; the new
                    // grouping is pushed into the live adapter without rebuilding it.
                    if (type == filterType.state) {
                        ((StateAdapter) _adapter).setStateType(StateController.StateType.getStateType(selectedFilter));
                    } else if (type == filterType.singleState) {
                        ((SingleStateServiceAdapter) _adapter).setStateType(StateController.StateType.getStateType(selectedFilter));
                    } else if (type == filterType.highway) {
                        ((HighwayAdapter) _adapter).setHighwayType(HighwayController.HighwayType.getHighwayType(selectedFilter));
                    }
                    return true;
                }
            });

            popupMenu.show();

        } else if (item.getItemId() == MI_CLEAR) {  // clear..
            // Goodyear services have no branch here, so Clear leaves that list unchanged.
            if (type == filterType.state) {
                ((StateAdapter) _adapter).clearSelections();
            } else if (type == filterType.singleState) {
                ((SingleStateServiceAdapter) _adapter).clearSelections();
            } else if (type == filterType.highway) {
                ((HighwayAdapter) _adapter).clearSelections();
            } else if (type == filterType.chain) {
                ((ChainAdapter) _adapter).clearSelections();
            } else if (type == filterType.service) {
                ((ServiceAdapter) _adapter).clearSelections();
            }
        }

        // Every item, including ones not handled above, is reported as consumed.
        return true;
    }

    @Override
    public void hasLoadedObjects() {
        // The callback can arrive after the fragment detaches; the progress bar is then only
        // touched on the UI thread through runOnUiThread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void selectThresholdReached() {
        // Once the adapter reports the threshold, the fragment leaves through the activity's back
        // handling.
        getActivity().onBackPressed();
    }
}
