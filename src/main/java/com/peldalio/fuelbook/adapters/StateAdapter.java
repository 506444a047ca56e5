/*
 * Shows a checkable list of states of one type, fetched through the shared search helper, and
 * keeps a multi-selection that is written back to the helper after each change. The state list
 * arrives by callback, and the constructor's callback also tells the listener that loading has
 * finished; switching type fetches again but only refreshes rows. Clicks come to the adapter,
 * which finds the state through the row's holder tag, toggles it and notifies the listener once
 * three or more states are selected.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Selection size at or above which a click notifies selectThresholdReached.
     */
    private static final int MAX_SELECTED_COUNT = 3;

    IMultiSelectAdapterListener listener;

    private FuelPriceSearchHelper helper;

    /**
     * Taken from the helper at construction; the toggles and clears below act on this list and
     * then hand it back to the helper.
     */
    protected ArrayList<TMState> _selectedStates;
    private ArrayList<TMState> _currentStates;

    public StateAdapter(StateController.StateType stateType, final IMultiSelectAdapterListener listener) {

        this.listener = listener;

        helper = FuelPriceSearchHelper.Companion.getInstance();

        this._selectedStates = helper.getSelectedStates();

        helper.getStates(stateType, new FuelPriceSearchHelper.GetObjectsListener<TMState>() {
            @Override
            public void onObjectsRetrieved(ArrayList<TMState> objects) {
                // Rows stay at zero until this runs, because getCount returns 0 while the list is
                // null.
                _currentStates = objects;
                notifyDataSetChanged();
                StateAdapter.this.listener.hasLoadedObjects();
            }
        });

    }

    public void setStateType(StateController.StateType stateType) {
        if (helper != null) {
            // Unlike the constructor's callback, this one does not call hasLoadedObjects.
            helper.getStates(stateType, new FuelPriceSearchHelper.GetObjectsListener<TMState>() {
                @Override
                public void onObjectsRetrieved(ArrayList<TMState> objects) {
                    _currentStates = objects;
                    notifyDataSetChanged();
                }
            });
        }
     }

    /**
     * Skipped for a null state or a null selection list; otherwise membership uses contains and
     * remove, so equality follows TMState.equals.
     */
    protected void addOrRemoveState(TMState state) {

        if (state != null && _selectedStates != null) {

            if (_selectedStates.contains(state)) {
                _selectedStates.remove(state);
            } else {
                _selectedStates.add(state);
            }

            helper.setSelectedStates(_selectedStates);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Empties the list in place and stores it, so the helper sees an empty selection.
     */
    public void clearSelections() {
        if (_selectedStates != null) {
            _selectedStates.clear();
            helper.setSelectedStates(_selectedStates);
            this.notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        if (_currentStates != null)
            return _currentStates.size();
        return 0;
    }



    @Override
    public Object getItem(int i) {
        if (_currentStates != null && _currentStates.size() > i)
            return _currentStates.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        BaseListItemViewHolder holder;

        TMState state = _currentStates.get(i);

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.image);
            convertView.setTag(holder);
        }
        else {
            holder = (BaseListItemViewHolder)convertView.getTag();
        }

        // US is checked before Canada, and other states get their image cleared so a reused row
        // drops the previous flag.
        if (state.isUs()) {
            holder.setImageResource(StateController.StateType.US.getImageResource());
        }
        else  if (state.isCanada()) {
            holder.setImageResource(StateController.StateType.CANADA.getImageResource());
        } else {
            holder.clearImage();
        }

        holder.setTitle(state.getAbbrevitation() + " - " + state.getName());
        // Recomputed on every bind because a recycled row may have shown another state.
        holder.setChecked(_selectedStates.contains(state));
        convertView.setOnClickListener(this);
        holder.setTag(state);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder holder = (BaseListItemViewHolder)view.getTag();
        TMState state = (TMState) holder.getTag();
        this.addOrRemoveState(state);
        // The toggle has already run, so selecting a third state makes the size 3 and notifies;
        // every later click notifies again while the count stays at 3 or more.
        if (_selectedStates != null && _selectedStates.size() >= MAX_SELECTED_COUNT) {
            listener.selectThresholdReached();
        }
    }
}
