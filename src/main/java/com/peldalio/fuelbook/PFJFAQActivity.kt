/*
 * Shows the FAQ screen with an up arrow in the action bar. Each time it resumes, it tints the
 * action bar and status bar with a header colour read from the "fuelbook" shared preferences.
 */
package com.peldalio.fuelbook

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.peldalio.fuelbook.activity.R

class PFJFAQActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pfj_faq)

        supportActionBar?.title = this.getString(R.string.faq)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow acts like a Back press. The item still falls through to the base class, whose
     * result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> { // Press Back Icon
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val prefs: SharedPreferences = this.getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

        // This runs on every resume, so a changed stored colour applies when the screen returns. A
        // missing key or null value leaves the theme colours, while text Color.parseColor cannot
        // read throws.
        if (prefs.contains("ColorCodeHeader")) {
            val colorCode: String? = prefs.getString("ColorCodeHeader", null)
            if (colorCode != null) {
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor(colorCode)))
                window.statusBarColor = Color.parseColor(colorCode)
            }
        }
    }
}
