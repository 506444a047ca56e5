// Stand-in for the maker's net.midario.khtoolbox.view.KHMaterialViews (not available): the bottom
// navigation bar, its buttons and the image-and-label button. Members used only. In layouts the
// nested views are written <view class="net.midario.khtoolbox.view.KHMaterialViews$...">.
package net.midario.khtoolbox.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;

public class KHMaterialViews {

    /** An icon above a label; tinted by the selected or the unselected colour. */
    public static class KHImageTextButton extends LinearLayout {
        private final ImageView image;
        private final TextView label;
        private int unselectedTint = Color.DKGRAY;

        public KHImageTextButton(Context context) {
            this(context, null);
        }

        public KHImageTextButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            image = new ImageView(context);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            addView(image, new LayoutParams(size, size));
            label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            TypedArray given = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text}); // a layout's android:text is the label
            label.setText(given.getText(0));
            given.recycle();
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            applyTint(unselectedTint);
        }

        public void setImageDrawableResource(int drawableRes) {
            image.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        }

        public void setLabel(String text) {
            label.setText(text);
        }

        public String getLabel() {
            return label.getText().toString();
        }

        public void setLabelTextColor(int color) {
            label.setTextColor(color);
        }

        public void setUnselectedTint(int color) {
            unselectedTint = color;
            if (!isSelected()) {
                applyTint(color);
            }
        }

        void applyTint(int color) {
            ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(color));
            label.setTextColor(color);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /** One tab of the bottom navigation bar. */
    public static class KHBottomNavigationButton extends KHImageTextButton {
        public KHBottomNavigationButton(Context context) {
            super(context);
        }

        public KHBottomNavigationButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /** A row of equally wide tabs; the tapped one is selected and reported to the listener. */
    public static class KHBottomNavigationBar extends LinearLayout {

        public interface onNavigationButtonClickedListener {
            void onButtonClicked(int id, KHBottomNavigationButton button);
        }

        private final ArrayList<KHBottomNavigationButton> buttons = new ArrayList<>();
        private onNavigationButtonClickedListener listener;
        private int selectedTint = Color.BLACK;
        private int unselectedTint = Color.GRAY;

        public KHBottomNavigationBar(Context context) {
            this(context, null);
        }

        public KHBottomNavigationBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(HORIZONTAL);
        }

        public void setSelectedTint(int color) {
            selectedTint = color;
            refreshTints();
        }

        public void setUnselectedTint(int color) {
            unselectedTint = color;
            refreshTints();
        }

        public void setOnNavigationButtonClickedListener(onNavigationButtonClickedListener listener) {
            this.listener = listener;
        }

        /** Adds a tab; the first tab of an empty bar starts selected. */
        public void addButton(int drawableRes, String title, int id) {
            final KHBottomNavigationButton button = new KHBottomNavigationButton(getContext());
            button.setId(id);
            button.setImageDrawableResource(drawableRes);
            button.setLabel(title);
            button.setSelected(buttons.isEmpty());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(button);
                    if (listener != null) {
                        listener.onButtonClicked(button.getId(), button);
                    }
                }
            });
            buttons.add(button);
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            refreshTints();
        }

        public boolean hasButtonWithId(int id) {
            for (KHBottomNavigationButton button : buttons) {
                if (button.getId() == id) {
                    return true;
                }
            }
            return false;
        }

        public void clearButtons() {
            buttons.clear();
            removeAllViews();
        }

        private void select(KHBottomNavigationButton selected) {
            for (KHBottomNavigationButton button : buttons) {
                button.setSelected(button == selected);
            }
            refreshTints();
        }

        private void refreshTints() {
            for (KHBottomNavigationButton button : buttons) {
                button.applyTint(button.isSelected() ? selectedTint : unselectedTint);
            }
        }
    }
}
