/*
 * Lists the states of one type from a search controller and allows at most one selected state.
 * That state lives in the controller and is mirrored in a field used to draw check marks. Tapping
 * a row toggles it: tapping the selected row clears it, and tapping another row replaces it.
 * Switching the state type reloads the list from the controller without touching the selection.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

public class SingleStateServiceAdapter extends BaseAdapter implements View.OnClickListener {

    protected Activity _activity;

    private IMultiSelectAdapterListener listener;
    private TMServiceSearchController _controller;

    /**
     * Copy of the controller's selection, refreshed after each toggle or clear and read by getView
     * for the check mark.
     */
    protected TMState _selectedState;
    private ArrayList<TMState> _currentStates;
  

    public SingleStateServiceAdapter(Activity activity, TMServiceSearchController controller, StateController.StateType stateType, final IMultiSelectAdapterListener listener) {

        this.listener = listener;
        _activity = activity;

        // With a null controller no list is loaded, so getCount returns 0.
        if (controller != null) {
            _selectedState = controller.getSelectedState();
            this._controller = controller;
            this._currentStates = controller.getStates(stateType);
        }
    }

    public void setStateType(StateController.StateType stateType) {
        if (_controller != null) {
            this._currentStates = _controller.getStates(stateType);
            // Invalidated rather than changed, telling the list view the old rows no longer apply.
            notifyDataSetInvalidated();
        }
    }

    protected void addOrRemoveState(TMState state) {

        // Compares by reference, so only the very same instance clears the selection; an equal but
        // distinct object becomes the new selection.
        if (_controller.getSelectedState() == state) {
            _controller.setSelectedState(null);
        } else {
            _controller.setSelectedState(state);
        }
        // Read back from the controller so the field matches whatever the controller stored.
        _selectedState = _controller.getSelectedState();

        this.notifyDataSetChanged();
    }

    public void clearSelections() {
        _selectedState = null;
        _controller.setSelectedState(null);
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        if (_currentStates != null)
            return _currentStates.size();
        return 0;
    }



    @Override
    public Object getItem(int i) {
        // Indexes at or past the end give null.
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

            LayoutInflater inflater = LayoutInflater.from(_activity);
            convertView = inflater.inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.image);
            convertView.setTag(holder);
        }
        else {
            holder = (BaseListItemViewHolder)convertView.getTag();
        }

        // US is checked before Canada, and a state that is neither has its image cleared so a
        // recycled row does not keep an old flag.
        if (state.isUs()) {
            holder.setImageResource(StateController.StateType.US.getImageResource());
        } else if (state.isCanada()) {
            holder.setImageResource(StateController.StateType.CANADA.getImageResource());
        } else {
            holder.clearImage();
        }

        // For example, abbreviation "ON" and name "Ontario" give "ON - Ontario".
        holder.setTitle(state.getAbbrevitation() + " - " + state.getName());
        // Uses equals, unlike the reference check in addOrRemoveState.
        holder.setChecked(_selectedState != null && _selectedState.equals(state));
        convertView.setOnClickListener(this);
        holder.setTag(state);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder holder = (BaseListItemViewHolder)view.getTag();
        TMState state = (TMState) holder.getTag();
        addOrRemoveState(state);

        // The listener is notified whenever a tap leaves a state selected, and a tap that clears
        // the selection stays silent.
        if (_controller.getSelectedState() != null) {
            listener.selectThresholdReached();
        }
    }
}
