/*
 * Shows services as a checkable list fetched from the shared search helper and lets the user
 * toggle them, writing each change back to the helper. The service list arrives through a
 * callback, so the adapter reports zero rows until it fires; the callback sorts the list,
 * refreshes the rows and then tells the listener that loading is done. Each row's click listener
 * is the adapter itself, which finds the service through the view holder tag set in getView and
 * notifies the listener once three or more services are selected.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceAdapter extends BaseAdapter implements View.OnClickListener {

    private static final int NORMAL_ROW = 0;
    private static final int TITLE_ROW = 1;
    private static final int VIEW_COUNT = 2;
    /**
     * Selection size at or above which a click notifies selectThresholdReached.
     */
    private static final int MAX_SELECTED_COUNT = 3;

    private IMultiSelectAdapterListener listener;

    /**
     * Null until the helper's callback delivers the list, which is why getCount checks for null.
     */
    private ArrayList<TMService> _services;
    /**
     * The selection starts as the helper's stored selection when that is non-empty, otherwise as a
     * new empty list.
     */
    private ArrayList<TMService> _selectedServices;

    private FuelPriceSearchHelper helper;
    private boolean isPFJ;
    private boolean isWhiteLabel;

    public ServiceAdapter(Activity activity, final IMultiSelectAdapterListener listener) {
        this.listener = listener;
        helper = FuelPriceSearchHelper.Companion.getInstance();
        FBBaseActivity baseActivity = (FBBaseActivity)activity;
        isPFJ = baseActivity.isPFJWhiteLabel();
        isWhiteLabel = baseActivity.isWhiteLabel();

        helper.getServices(new FuelPriceSearchHelper.GetObjectsListener<TMService>() {
            @Override
            public void onObjectsRetrieved(ArrayList<TMService> objects) {

                _services = objects;

                // Sorting by display name with String.compareTo is case-sensitive, so "Wi-Fi"
                // sorts before "showers" because uppercase letters order before lowercase.
                Collections.sort(_services, new Comparator<TMService>() {
                    @Override
                    public int compare(TMService service1, TMService service2) {
                        return service1.getDisplayName().compareTo(service2.getDisplayName());

                    }
                });

                // The refresh comes after the sort so rows bind in sorted order, and the listener
                // hears about loading only once rows are available.
                notifyDataSetChanged();
                listener.hasLoadedObjects();
            }
        });

        if (helper != null){
            _selectedServices = helper.getSelectedServices().size() > 0 ? helper.getSelectedServices() : new ArrayList<TMService>();
        }
    }

    /**
     * Toggles membership with contains and remove, so equality follows TMService.equals; the whole
     * list is pushed to the helper after every toggle to keep the stored selection in step.
     */
    private void addOrRemoveService(TMService service) {

        if (service != null) {
            if (_selectedServices.contains(service)) {
                _selectedServices.remove(service);
            } else {
                _selectedServices.add(service);
            }

            helper.setSelectedServices(_selectedServices);
            notifyDataSetChanged();
        }
    }

    public void clearSelections() {
        _selectedServices.clear();
        helper.setSelectedServices(_selectedServices);
        notifyDataSetChanged();
      }


    @Override
    public int getCount() {
        if (_services != null)
            return _services.size();
        return 0;
    }


    @Override
    public Object getItem(int i) {
        if (_services != null)
           return _services.get(i);
        else
           return  null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so only one of the two declared view types is ever returned.
        return NORMAL_ROW;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        BaseListItemViewHolder holder;
        TMService service = _services.get(i);

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.noImageNoSubtitle);
            convertView.setTag(holder);

        }
        else {
            holder = (BaseListItemViewHolder)convertView.getTag();
        }

        holder.setTitle(service.getDisplayName());
        // Check state is recomputed on each bind because a recycled row may have shown a different
        // service.
        holder.setChecked(_selectedServices.contains(service));
        // The row's tag holds the holder and the holder's tag holds the service, and onClick
        // follows both to find what was tapped.
        convertView.setOnClickListener(this);
        holder.setTag(service);
        holder.setSectionTitleVisible(false);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder holder = (BaseListItemViewHolder)view.getTag();
        TMService service = (TMService) holder.getTag();
        this.addOrRemoveService(service);
        // The toggle runs first, so the count includes this click: selecting a third service makes
        // the size 3 and notifies. While the count stays at 3 or more, every further click
        // notifies again, including a deselect from 4 down to 3.
        if (_selectedServices.size() >= MAX_SELECTED_COUNT) {
            if (this.listener != null) {
                this.listener.selectThresholdReached();
            }
        }
    }



}
