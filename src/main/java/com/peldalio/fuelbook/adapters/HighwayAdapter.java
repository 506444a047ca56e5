/*
 * Lists the highways of one type, fetched through the shared FuelPriceSearchHelper instance, as
 * checkable rows. Each tap toggles that highway in a selection list taken from the helper and
 * writes the list back. The IMultiSelectAdapterListener hears when the first load completes and
 * when a tap leaves the selection at or above the cap.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.HighwayController;
import com.peldalio.fuelbookshared.model.TMHighway;

import java.util.ArrayList;

public class HighwayAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The cap does not stop further selections; once a tap leaves at least this many selected,
     * onClick tells the listener.
     */
    private static final int MAX_SELECTED_COUNT = 3;

    private ArrayList<TMHighway> _selectedHighways;
    private ArrayList<TMHighway> _currentHighways;

    private FuelPriceSearchHelper helper;
    private IMultiSelectAdapterListener listener;

    public HighwayAdapter(HighwayController.HighwayType type, IMultiSelectAdapterListener adapterListener) {
        listener = adapterListener;
        helper = FuelPriceSearchHelper.Companion.getInstance();
        // The helper's selection list is edited in place here and passed back through
        // setSelectedHighways after each change.
        _selectedHighways = helper.getSelectedHighways();

        // Results arrive through a callback. Until then _currentHighways is null and getCount
        // returns 0. Only this first load calls hasLoadedObjects.
        helper.getHighways(type, new FuelPriceSearchHelper.GetObjectsListener<TMHighway>() {
            @Override
            public void onObjectsRetrieved(ArrayList<TMHighway> objects) {
                _currentHighways = objects;
                notifyDataSetChanged();
                listener.hasLoadedObjects();
            }
        });
    }

    /**
     * Replaces the visible highways and keeps the current selections. Unlike the constructor, it
     * does not notify the listener.
     */
    public void setHighwayType(HighwayController.HighwayType type) {
        helper.getHighways(type, new FuelPriceSearchHelper.GetObjectsListener<TMHighway>() {
            @Override
            public void onObjectsRetrieved(ArrayList<TMHighway> objects) {
                _currentHighways = objects;
                notifyDataSetChanged();
            }
        });
    }

    private void addOrRemoveHighway(TMHighway highway) {
        if (highway != null) {
            // contains and remove rely on TMHighway equality, so selecting a highway that is
            // already in the list removes it.
            if (_selectedHighways.contains(highway)) _selectedHighways.remove(highway);
            else _selectedHighways.add(highway);

            helper.setSelectedHighways(_selectedHighways);
            notifyDataSetChanged();
        }
    }

    public void clearSelections() {
        _selectedHighways.clear();
        helper.setSelectedHighways(_selectedHighways);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (_currentHighways != null) ? _currentHighways.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        if (_currentHighways != null && _currentHighways.size() > i) return _currentHighways.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        TMHighway highway = _currentHighways.get(position);
        BaseListItemViewHolder cell = null;

        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cellView = inflater.inflate(R.layout.base_list_item, parent, false);
            cell = new BaseListItemViewHolder(cellView, BaseListItemViewHolder.ListType.image);
            cellView.setTag(cell);
        }
        else cell = (BaseListItemViewHolder) cellView.getTag();

        cell.setTitle(highway.getName());
        cell.setImageResource(highway.getHighwayType().getImageResource());
        cell.setChecked(_selectedHighways.contains(highway));
        // The adapter itself handles clicks. The highway is stored on the holder, and the holder
        // is the view's tag, so onClick gets from the view to the highway in two steps.
        cellView.setOnClickListener(this);
        cell.setTag(highway);

        return cellView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder cell = (BaseListItemViewHolder) view.getTag();
        TMHighway highway = (TMHighway) cell.getTag();

        addOrRemoveHighway(highway);

        // The check runs after the toggle, so removals also fire it. Example: with 4 selected,
        // removing one leaves 3, which still reaches the cap and notifies.
        if (_selectedHighways.size() >= MAX_SELECTED_COUNT) listener.selectThresholdReached();
    }
}
