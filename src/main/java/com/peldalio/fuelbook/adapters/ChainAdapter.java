/*
 * Backs a multi-select list of fuel chains, with the selection kept in sync with the shared
 * FuelPriceSearchHelper. The chains arrive through a callback from the helper, which refreshes the
 * list and tells the listener that loading finished. Until then the list shows nothing. A row tap
 * toggles that row's chain in the selection, saves the selection to the helper and redraws the
 * list. The listener is warned whenever the count is at or above the limit.
 */
package com.peldalio.fuelbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMChain;

import java.util.ArrayList;

public class ChainAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<TMChain> _chains;
	private ArrayList<TMChain> _selectedChains;
	private FuelPriceSearchHelper helper;

	/**
	 * This is not a hard cap; clicks can still add chains beyond it, and the value only triggers
	 * the listener.
	 */
	private static final int MAX_SELECTED_COUNT = 3;
	private IMultiSelectAdapterListener listener;
	
	public ChainAdapter(final IMultiSelectAdapterListener adapterListener) {
	listener = adapterListener;
		helper = FuelPriceSearchHelper.Companion.getInstance();
		helper.getChains(new FuelPriceSearchHelper.GetObjectsListener<TMChain>() {
			@Override
			public void onObjectsRetrieved(final ArrayList<TMChain> objects) {
				// Until this callback runs, _chains is null and getCount returns 0, so getView is
				// not asked for rows.
				_chains = objects;
				notifyDataSetChanged();
				adapterListener.hasLoadedObjects();
			}
		});
		if (helper != null) {
			// The helper's selection is reused only when it has entries; otherwise a new empty
			// list starts the selection.
			_selectedChains = helper.getSelectedChains().size() > 0 ? helper.getSelectedChains() : new ArrayList<>();
		}
		else {
			_selectedChains = new ArrayList<>();
		}
	}

	/**
	 * Membership uses TMChain equality, so a chain equal to a selected one is removed rather than
	 * added twice.
	 */
	private void addOrRemoveChain(final TMChain chain) {
		if (chain != null) {
			if (_selectedChains.contains(chain)) {
				_selectedChains.remove(chain);
			}
			else {
				_selectedChains.add(chain);
			}
			helper.setSelectedChains(_selectedChains);
			notifyDataSetChanged();
		}
	}
	
	public void clearSelections() {
		_selectedChains.clear();
		helper.setSelectedChains(_selectedChains);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (this._chains != null) {
			return this._chains.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(final int position) {
		if (this._chains != null) {
			return this._chains.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(final int position) {
		// Row ids are just positions, so they change if the chain list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		BaseListItemViewHolder holder = null;
		// The row is recycled through the view holder stored in the view's tag. The row's chain
		// goes on the holder's tag, which is where onClick reads it back.
		TMChain chain = _chains.get(position);
		View view = convertView;

		if (view == null) {
			LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
			view = mInflater.inflate(R.layout.base_list_item, parent, false);
			holder = new BaseListItemViewHolder(view, BaseListItemViewHolder.ListType.noImageNoSubtitle);
			view.setTag(holder);
		}
		else {
			holder = (BaseListItemViewHolder) view.getTag();
		}
		holder.setTitle(chain.getName());
		holder.setChecked(_selectedChains.contains(chain));
		view.setOnClickListener(this);
		holder.setTag(chain);

		return view;
	}

	@Override
	public void onClick(View v) {
		BaseListItemViewHolder vh = (BaseListItemViewHolder) v.getTag();
		addOrRemoveChain((TMChain) vh.getTag());
		// The check runs after toggling, so removals also trigger it. For example, with 4
		// selected, deselecting one leaves 3, and 3 >= 3 fires selectThresholdReached.
		if (_selectedChains.size() >= MAX_SELECTED_COUNT) {
			if (listener != null) {
				listener.selectThresholdReached();
			}
		}
	}
}
