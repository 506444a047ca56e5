/*
 * Styles the enter-code screen from the "ColorCodeHeader" preference: the key's presence selects
 * the dark theme, and a non-empty value tints the action bar and status bar.
 */
package com.peldalio.fuelbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.peldalio.fuelbook.activity.R;

public class EnterCodeActivity extends ServiceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);

        boolean dark = sharedPref.contains("ColorCodeHeader");

        if (dark) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_enter_code);

        if (sharedPref.contains("ColorCodeHeader")) {
            String colorString = sharedPref.getString("ColorCodeHeader", null);
            // Unlike the coupon screen, an empty string is skipped here too; a non-empty value
            // must still be a color Color.parseColor accepts.
            if (colorString != null && (!colorString.isEmpty())) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorString)));
                getWindow().setStatusBarColor(Color.parseColor(colorString));
            }
        }
    }
}
