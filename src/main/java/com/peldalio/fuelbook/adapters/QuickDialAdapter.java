/*
 * Lists directory entries as rows with a title, a subtitle and an icon chosen by contact kind,
 * tinting the icon with one of three colors fixed in the constructor. Rows are inflated once and
 * then reused, and each row's tag holds its view holder so later binds skip the lookup.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;

import java.util.ArrayList;

public class QuickDialAdapter extends BaseAdapter {

    /**
     * Tints are resolved once for each adapter, and getView only applies them.
     */
    int emailTint;
    int phoneTint;
    int webTint;

    ArrayList<TMDirectoryEntry> directoryEntries;

    public QuickDialAdapter(Context context, ArrayList<TMDirectoryEntry> directoryEntries, boolean isPFJWhiteLabel) {
        this.directoryEntries = directoryEntries;

        // When the white-label flag is set, all three kinds share the theme accent color;
        // otherwise each kind gets its own color resource.
        if (isPFJWhiteLabel) {
            emailTint = fetchAccentColor(context);
            webTint = fetchAccentColor(context);
            phoneTint = fetchAccentColor(context);
        } else {
            emailTint = context.getResources().getColor(R.color.app_tint);
            webTint = context.getResources().getColor(R.color.search_blue);
            phoneTint = context.getResources().getColor(R.color.green);
        }
    }

    private int fetchAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();

        // Reads the colorAccent attribute, and getColor falls back to 0 when the attribute has no
        // value; recycle releases the typed array once the color has been copied out.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    @Override
    public int getCount() {
        return directoryEntries.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or past the end returns null instead of throwing.
        if(i < getCount()){
            return directoryEntries.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        TMDirectoryEntry entry = directoryEntries.get(i);

        BaseListItemViewHolder holder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.imageAndSubtitle);
            convertView.setTag(holder);
        }
        else {
            holder = (BaseListItemViewHolder)convertView.getTag();
        }
        holder.setTitle(entry.getName());
        holder.setSubTitle(entry.getDetails());

        // Email is tested before web, so an entry flagged as both shows the email icon; an entry
        // that is neither falls through to the phone icon and tint.
        if (entry.isEmail()) {
            holder.setImageResource(R.drawable.email_icon);
            holder.setImageTint(emailTint);
        } else if (entry.isWeb()) {
            holder.setImageResource(R.drawable.web_icon);
            holder.setImageTint(webTint);
        } else {
            holder.setImageResource(R.drawable.phone_icon);
            holder.setImageTint(phoneTint);
        }

        return convertView;
    }
}
