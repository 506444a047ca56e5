/*
 * Shows the services as checkable rows. A tap toggles the service in the selection list owned by
 * the application's service-search controller, then redraws so the checkmarks follow. The
 * selection is that shared list itself, so other readers of the controller see the change at once.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;

/**
 * Multi-select list of the services a service location can be searched for. A tap checks or
 * unchecks a service; the picks are kept by the TMServiceSearchController.
 */
public class GoodyearServiceAdapter extends BaseAdapter implements View.OnClickListener {

    private final Activity _activity;
    private final ArrayList<TMService> _services;

    public GoodyearServiceAdapter(Activity activity, ArrayList<TMService> services) {
        _activity = activity;
        _services = services;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return _services != null ? _services.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return _services.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        BaseListItemViewHolder holder;
        // Rows are recycled: the holder rides in the view's tag, so each row view is inflated
        // once.
        if (convertView == null) {
            convertView = LayoutInflater.from(_activity).inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.noImageNoSubtitle);
            convertView.setTag(holder);
        } else {
            holder = (BaseListItemViewHolder) convertView.getTag();
        }
        TMService service = _services.get(i);
        holder.setTitle(service.getDisplayName());
        // The checked state is recomputed from the shared selection on every bind, using the
        // list's contains.
        holder.setChecked(FuelbookApp.getServiceSearchController().getSelectedServices().contains(service));
        // Stores the service on the holder so onClick can recover it through the view's tag.
        holder.setTag(service);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        TMService service = (TMService) ((BaseListItemViewHolder) view.getTag()).getTag();
        ArrayList<TMService> selected = FuelbookApp.getServiceSearchController().getSelectedServices();
        // remove returns false when the service was not selected, so one call unchecks it or,
        // failing that, adds it; two taps restore the original state.
        if (!selected.remove(service)) {
            selected.add(service);
        }
        // Redraws all rows so the tapped row's check reflects the new selection.
        notifyDataSetChanged();
    }
}
