/*
 * A tappable filter row that wraps a Material text field, with a hint, a pip icon and an
 * "optional" label. init inflates layoutId, reads row and edit-text attributes from XML, and
 * resolves the entered-text color from those attributes and from shared preferences. Subclasses
 * change layoutId before calling super.init. Tapping the row focuses the field. Gaining focus
 * posts a request to show the soft keyboard; losing focus cancels a pending one. After
 * setEditTextAsClearable, focus also shows or hides the pip, which then clears the text and
 * notifies a listener with the old value. addOnClickListener replaces the row's focus behaviour
 * and routes taps and focus gains on the field to the caller's listener.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class SearchFilterRowEditText  extends RelativeLayout {
    private ImageView pip;
    private TextInputEditText label;
    private TextInputLayout textInputLayout;
    private TextView optional;

    private String prompt;

    /**
     * Starting values only. init overwrites both from the attributes and from preferences.
     */
    protected int defaultTextColor = Color.BLACK;
    protected int enteredTextColor = Color.BLACK;
    /** Whether the layout gave selectedTextColor, which then stands in for the default entered color. */
    protected boolean hasSelectedTextColor;

    /**
     * Turned on by setEditTextAsClearable. Nothing in this class turns it off again.
     */
    private boolean isEditTextClearable = false;

    private onClearEditTextListener clearEditTextListener;

    protected int layoutId = R.layout.search_filter_cell_edittext;

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public interface onClearEditTextListener {
        void editTextCleared(String name);
    }

    /**
     * Returns the current counter value and advances it with compareAndSet. If another thread
     * advanced the counter first, the loop retries, so each call gets a distinct value until the
     * counter wraps. For example, when the counter holds 0x00FFFFFF, that value is returned and
     * the counter is reset to 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public SearchFilterRowEditText(Context context) {
        super(context);
        init(null);
    }

    public SearchFilterRowEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchFilterRowEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SearchFilterRowEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        // Whatever layoutId holds at this point is inflated, which is why subclasses set it before
        // calling super.init.
        inflate(getContext(), layoutId, this);
        setBackgroundResource(R.drawable.filter_button_middle);

        setClickable(true);

        final int searchPaddingPx = (int) getResources().getDimension(R.dimen.search_button_padding);
        setAddStatesFromChildren(true);
        // Vertical padding is 3dp on top and bottom, which is 9px at density 3.0. Right padding
        // comes from a dimension resource.
        setPadding(0, (int) (3 * getResources().getDisplayMetrics().density),
                searchPaddingPx, (int) (3 * getResources().getDisplayMetrics().density));

        pip = findViewById(R.id.filter_pip);
        label = findViewById(R.id.filter_text);
        // This listener is replaced if addOnClickListener is called later.
        label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleFocusChange(hasFocus);
            }
        });
        optional = findViewById(R.id.optional_textview);
        textInputLayout = findViewById(R.id.text_input_layout);

        // Gives each instance's field its own id instead of the layout's shared id. After this
        // call, findViewById with R.id.filter_text no longer finds the field.
        label.setId(generateViewId());
        textInputLayout.setErrorEnabled(true);

        // The pip starts GONE. setPipVisible(false) and losing focus use INVISIBLE instead, which
        // keeps the pip's space in the layout.
        pip.setVisibility(View.GONE);

        TypedArray rowAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFilterRow, 0, 0);
        TypedArray editTextAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFilterRowEditText, 0, 0);
        // Recorded so the color rule below, and the one in RoutingRow, can tell whether the layout
        // supplied its own entered color.
        hasSelectedTextColor = editTextAttributes.hasValue(R.styleable.SearchFilterRowEditText_selectedTextColor);
        try {
            prompt = rowAttributes.getString(R.styleable.SearchFilterRow_filterText);
            defaultTextColor = rowAttributes.getColor(R.styleable.SearchFilterRow_defaultTextColor, Color.BLACK);
            label.setHintTextColor(defaultTextColor);

            textInputLayout.setHint(prompt);

            if (editTextAttributes.hasValue(R.styleable.SearchFilterRowEditText_android_inputType)) {
                int inputType = editTextAttributes.getInt(R.styleable.SearchFilterRowEditText_android_inputType, 0);
                // A value of zero is ignored, so the inflated layout's own input type stays in
                // place.
                if(inputType != 0){
                    label.setInputType(inputType);
                }
            }
            if (editTextAttributes.hasValue(R.styleable.SearchFilterRowEditText_android_imeOptions)) {
                int imeOptions = editTextAttributes.getInt(R.styleable.SearchFilterRowEditText_android_imeOptions, 0);
                if(imeOptions != 0){
                    label.setImeOptions(imeOptions);
                }
            }
            if (editTextAttributes.hasValue(R.styleable.SearchFilterRowEditText_selectedTextColor)) {
                enteredTextColor=editTextAttributes.getColor(R.styleable.SearchFilterRowEditText_selectedTextColor,
                        getResources().getColor(R.color.search_filter_edit_text_entered_text_color));
            }
        } finally {
            // Recycled in finally, so both TypedArrays are returned even if reading one of them
            // throws.
            rowAttributes.recycle();
            editTextAttributes.recycle();
        }
        // A custom color applies only when useDefaultColors is false, ColorCodeHeader is
        // non-empty and ColorCodeCells is not empty. The color is then read from ColorCodeCells,
        // default "#000000". Color.parseColor throws IllegalArgumentException on a malformed
        // value. Otherwise the layout's selectedTextColor applies, else the default entered color.
        SharedPreferences sp = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        boolean shouldUseDefaultColor=sp.getBoolean("useDefaultColors", true);
        if(!shouldUseDefaultColor&&sp.contains("ColorCodeHeader")&&!sp.getString("ColorCodeHeader", null).isEmpty()&&!sp.getString("ColorCodeCells","#000000").isEmpty()){
            enteredTextColor=Color.parseColor(sp.getString("ColorCodeCells","#000000"));
        }else if(!hasSelectedTextColor){
            enteredTextColor=getResources().getColor(R.color.search_filter_edit_text_entered_text_color);
        }
        label.setTextColor(enteredTextColor);


        // A tap on the row focuses the field. addOnClickListener replaces this listener with the
        // caller's own.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditTextFocus();
            }
        });
    }

    public void setPipVisible(boolean show) {
        if (show) {
            pip.setVisibility(View.VISIBLE);
        } else {
            pip.setVisibility(View.INVISIBLE);
        }
    }

    public void setResultText(String text) {
        label.setText(text);
    }

    public void setResultText(String text, int textColor) {
        setResultText(text);

        // -1 selects enteredTextColor. -1 is also opaque white (0xFFFFFFFF), so white cannot be
        // requested through this parameter.
        if (textColor != -1) {
            label.setTextColor(textColor);
        } else {
            label.setTextColor(enteredTextColor);
        }
    }

    public void setEditTextFocus() {
        // The first tap only requests focus; the focus listener then posts the keyboard request. A
        // tap on a field that already has focus shows the keyboard directly.
        if(!label.hasFocus()) {
            label.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(label, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void resetFilter() {
        label.setText("");
    }

    public String getText() {
        return label.getText().toString();
    }

    public void setErrorEnabled(boolean enabled){
        textInputLayout.setErrorEnabled(enabled);
    }

    public void setErrorMessaged(String error){
        textInputLayout.setError(error);
    }

    /**
     * Turns focus and click handling on or off together for both the field and its input layout.
     */
    public void setEditTextEnabled(boolean isEnabled){
        label.setFocusable(isEnabled);
        label.setClickable(isEnabled);
        textInputLayout.setFocusable(isEnabled);
        textInputLayout.setClickable(isEnabled);
    }

    public void addTextChangedListener(TextWatcher textWatcher){
        label.addTextChangedListener(textWatcher);
    }

    /**
     * Replaces the row listener that focused the field. After this, tapping the row runs only the
     * caller's listener. Tapping the field, or the field gaining focus, also calls it through
     * callOnClick.
     */
    public void addOnClickListener(OnClickListener onClickListener) {
        SearchFilterRowEditText.this.setOnClickListener(onClickListener);

        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFilterRowEditText.this.callOnClick();
            }
        });
        label.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The caller's listener runs on focus gain before the pip and keyboard are
                // updated. On focus loss only the update runs.
                if(hasFocus){
                    SearchFilterRowEditText.this.callOnClick();
                }
                handleFocusChange(hasFocus);
            }
        });
    }

    private void handleFocusChange(boolean hasFocus) {
        // The pip follows focus only after setEditTextAsClearable. Otherwise it keeps whatever
        // visibility it was given.
        if(isEditTextClearable) {
            if (hasFocus) {
                pip.setVisibility(View.VISIBLE);
            } else {
                pip.setVisibility(View.INVISIBLE);
            }
        }
        setImeVisibility(hasFocus);
    }

    public void setEditTextAsClearable() {
        isEditTextClearable = true;
        pip.setImageResource(R.drawable.ic_close_black_24dp);
        pip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clearEditTextListener != null) {
                    // The listener receives the text as it was before clearing. It is skipped when
                    // no listener is set.
                    clearEditTextListener.editTextCleared(getText());
                }
                setResultText("");
            }
        });
    }

    public void setOptionalVisibility(boolean isVisible){
        if(isVisible){
            optional.setVisibility(VISIBLE);
        }
        else{
            optional.setVisibility(GONE);
        }
    }

    public void setClearEditTextListener(onClearEditTextListener listener) {
        clearEditTextListener = listener;
    }

    public void setEditTextMaxLength(int maxLength) {
        // Replaces any filters already on the field, including ones set in the layout.
        label.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    /**
     * Posts a request to show the soft keyboard when visible, otherwise cancels a pending one.
     */
    private void setImeVisibility(final boolean visible) {
        if (visible) {
            // The request is posted rather than run directly, so it runs later from the message
            // queue. removeCallbacks drops it if focus is lost before it runs.
            post(mShowImeRunnable);
        } else {
            removeCallbacks(mShowImeRunnable);
        }
    }

    /**
     * As a field initializer, this is assigned before the constructor calls init. It is therefore
     * ready before any focus change can post it.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, in which case the keyboard request is skipped.
            if (imm != null) {
                imm.showSoftInput(label, 0);
            }
        }
    };
}
