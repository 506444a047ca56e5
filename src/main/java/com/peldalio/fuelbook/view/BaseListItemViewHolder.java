/*
 * Holds the views of one list row, looked up once from the row view: section title, image, title,
 * subtitle and checkbox. The constructor shows or hides them according to the ListType passed in.
 * Callers then fill the row through the setters. tag carries any caller object along with the
 * holder. The checkbox only shows the state passed to setChecked, because the row itself cannot
 * toggle it.
 */
package com.peldalio.fuelbook.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

/**
 * Base view holder class.
 *
 */

public class BaseListItemViewHolder {

    public enum ListType {
        image,
        subtitle,
        noImageNoSubtitle,
        imageAndSubtitle,
        place
    }


    protected TextView title, subTitle, sectionTitle;
    protected ImageView image;
    protected Object tag;
    protected CheckBox checkBox;

    public BaseListItemViewHolder(View view, ListType type)
    {
        sectionTitle = view.findViewById(R.id.section_title);
        image = view.findViewById(R.id.image);
        title = view.findViewById(R.id.title);
        subTitle = view.findViewById(R.id.subtitle);
        checkBox = view.findViewById(R.id.checkbox);
        // The row layout must contain every id looked up above. checkBox is dereferenced here, and
        // image, subTitle and sectionTitle are dereferenced in every case below. Taps do not
        // toggle the checkbox; only setChecked changes it.
        checkBox.setClickable(false);

        // Every case hides sectionTitle; setSectionTitleVisible turns it back on per row. Only
        // imageAndSubtitle and place hide the checkbox. The other three types leave it at the
        // visibility set in the layout.
        switch (type)
        {
            case image:
                image.setVisibility(View.VISIBLE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case subtitle:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.VISIBLE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case noImageNoSubtitle:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case imageAndSubtitle:
                image.setVisibility(View.VISIBLE);
                subTitle.setVisibility(View.VISIBLE);
                sectionTitle.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
            case place:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void setImageResource(int resourceId) {
        image.setImageResource(resourceId);
    }

    public void clearImage() {
        // Passing null removes the current drawable, so a recycled row does not keep the previous
        // item's image.
        image.setImageDrawable(null);
    }

    public void setSubTitle(String subTitleText) {
        subTitle.setText(subTitleText);
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }
    public void setTitleTextColor(int textColor) {
        title.setTextColor(textColor);
    }

    public void setChecked(boolean checked)
    {
        checkBox.setChecked(checked);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setImageTint(int color) {
        image.setColorFilter(color);
    }

    public void setSectionTitle(String sectionTitleText) {
        // The text is upper-cased with the default locale. A null argument throws
        // NullPointerException.
        sectionTitle.setText(sectionTitleText.toUpperCase());
    }

    public void setSectionTitleVisible(boolean isVisible) {
        if (isVisible) {
            sectionTitle.setVisibility(View.VISIBLE);
        } else {
            sectionTitle.setVisibility(View.GONE);
        }
    }
}
