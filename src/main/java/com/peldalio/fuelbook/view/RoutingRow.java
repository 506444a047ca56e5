/*
 * A search-filter row whose layout holds two views: a standard single field, and an
 * origin/destination pair. switchToRoutingView and switchToNormalView show one and hide the other.
 * It depends on the parent's init: it sets layoutId before calling super.init, so that the parent
 * inflates the routing layout. It also reuses the text colors the parent resolved. When a click
 * listener is added, taps on the origin and destination fields are forwarded to the row's
 * listener.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldalio.fuelbook.activity.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class RoutingRow extends SearchFilterRowEditText {
    /**
     * init runs from the superclass constructor, before this class's field initializers. None of
     * these fields has an initializer, so the values assigned in init survive. Adding "= null" to
     * any of them would wipe those values out.
     */
    private RelativeLayout normalLayout;
    private RelativeLayout routingLayout;

    private TextInputLayout originInputLayout;
    private TextInputLayout destinationInputLayout;
    private TextInputEditText origin;
    private TextInputEditText destination;

    private ImageView badgeNew;
    private ImageView badgeRouting;

    public RoutingRow(Context context) {
        super(context);
    }
    public RoutingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RoutingRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public RoutingRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // This must come before super.init, because the parent inflates whatever layoutId holds at
        // that moment.
        layoutId = R.layout.search_filter_cell_routing;
        super.init(attrs);

        // Replaces the padding that super.init set, so the routing layout fills the row edge to
        // edge.
        setPadding(0,0,0,0);
        setAddStatesFromChildren(true);

        normalLayout = findViewById(R.id.standard_layout);
        routingLayout = findViewById(R.id.routing_layout);

        originInputLayout = findViewById(R.id.origin_layout);
        origin = findViewById(R.id.origin_text);
        // defaultTextColor was already read from the layout's attributes by super.init.
        origin.setHintTextColor(defaultTextColor);

        destinationInputLayout = findViewById(R.id.destination_layout);
        destination = findViewById(R.id.destination_text);
        destination.setHintTextColor(defaultTextColor);

        badgeNew = findViewById(R.id.badge_new);
        badgeRouting = findViewById(R.id.badge_routing);

        originInputLayout.setHint("Origin:");
        destinationInputLayout.setHint("Destination:");

        // Applies the same color rule as the parent's init to the origin and destination fields.
        // With the same preferences and attributes, they end up matching the main field.
        SharedPreferences sp = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        boolean shouldUseDefaultColor=sp.getBoolean("useDefaultColors", true);
        if(!shouldUseDefaultColor&&sp.contains("ColorCodeHeader")&&!sp.getString("ColorCodeHeader", null).isEmpty()&&!sp.getString("ColorCodeCells","#000000").isEmpty()){
            enteredTextColor=Color.parseColor(sp.getString("ColorCodeCells","#000000"));
        }else if(!hasSelectedTextColor){
            enteredTextColor=getResources().getColor(R.color.search_filter_edit_text_entered_text_color);
        }
        origin.setTextColor(enteredTextColor);
        destination.setTextColor(enteredTextColor);
    }

    public void setOrigin(String originText) {
        origin.setText(originText);
    }

    public void setDestination(String destinationText) {
        destination.setText(destinationText);
    }

    /**
     * Only the inherited field follows isEnabled. Origin and destination always become neither
     * clickable nor focusable, even when isEnabled is true.
     */
    @Override
    public void setEditTextEnabled(boolean isEnabled) {
        super.setEditTextEnabled(isEnabled);
        origin.setClickable(false);
        origin.setFocusable(false);
        originInputLayout.setClickable(false);
        originInputLayout.setFocusable(false);

        destination.setClickable(false);
        destination.setFocusable(false);
        destinationInputLayout.setClickable(false);
        destinationInputLayout.setFocusable(false);
    }

    @Override
    public void addOnClickListener(View.OnClickListener onClickListener) {
        super.addOnClickListener(onClickListener);

        // callOnClick runs the listener that super.addOnClickListener installed on the row. A tap
        // on either field therefore acts like a tap on the row.
        View.OnClickListener forwardToRow = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoutingRow.this.callOnClick();
            }
        };

        origin.setOnClickListener(forwardToRow);
        originInputLayout.setOnClickListener(forwardToRow);

        destination.setOnClickListener(forwardToRow);
        destinationInputLayout.setOnClickListener(forwardToRow);
    }

    public void switchToRoutingView() {
        normalLayout.setVisibility(View.GONE);
        routingLayout.setVisibility(View.VISIBLE);
    }

    public void switchToNormalView() {
        normalLayout.setVisibility(View.VISIBLE);
        routingLayout.setVisibility(View.GONE);
    }

    /**
     * Passing true changes nothing. The badges keep whatever visibility they currently have.
     */
    public void shouldShowBadge(boolean shouldShow) {
        if (!shouldShow) {
            badgeNew.setVisibility(View.GONE);
            badgeRouting.setVisibility(View.GONE);
        }
    }
}
