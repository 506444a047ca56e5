/*
 * Builds the onboarding screen. It inflates the layout, checks its required children, wraps them
 * in OnboardingBinding and shows the root. A ViewPager2 fed by OnboardingPagerAdapter drives the
 * dots indicator and a PageChangeListener. That listener is given two color animators, which tint
 * the get-started button's fill and its text. The skip, back and get-started controls all close
 * the screen through onBackPressed. Get-started first writes a preference, but only when the pager
 * is on index 2.
 */
package com.peldalio.fuelbookcore.ui.onboard

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager2.widget.ViewPager2
import bindings.ViewBindings
import com.google.android.material.button.MaterialButton
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import databinding.OnboardingBinding
import onboarding.OnboardingPagerAdapter
import onboarding.PageChangeListener
import preferences.PreferenceStore
import com.peldalio.fuelbook.activity.R

class OnboardingActivity : AppCompatActivity() {

    /**
     * This initializer runs when the activity object is constructed, before onCreate.
     */
    val adapter = OnboardingPagerAdapter(this)
    /**
     * Only pages[0] is read in this class, to set the starting title.
     */
    val pages = arrayOf("Welcome to Fuelbook", "See Fuel Prices Nearby", "Easily Filter by Price, Distance, or Plan a Route")

    /**
     * Assigned in onCreate before any listener is registered. Every click and animator callback
     * reads it, and reading it before that assignment would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: OnboardingBinding

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The layout is inflated with no parent and becomes the content view only at
        // setContentView below.
        val view = layoutInflater.inflate(R.layout.activity_onboarding, null, false)
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val getStartedButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.get_started_button)
            ?: throw missingView(R.id.get_started_button)
        val dotsIndicator = ViewBindings.findChildViewById<DotsIndicator>(view, R.id.dots_indicator)
            ?: throw missingView(R.id.dots_indicator)
        // The guideline is only checked for presence. It is not passed to the binding.
        ViewBindings.findChildViewById<Guideline>(view, R.id.guideline)
            ?: throw missingView(R.id.guideline)
        val skipImage = ViewBindings.findChildViewById<ImageView>(view, R.id.skip_image)
            ?: throw missingView(R.id.skip_image)
        val titleText = ViewBindings.findChildViewById<TextView>(view, R.id.title_text)
            ?: throw missingView(R.id.title_text)
        val backText = ViewBindings.findChildViewById<TextView>(view, R.id.back_text)
            ?: throw missingView(R.id.back_text)
        val viewpager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.viewpager)
            ?: throw missingView(R.id.viewpager)

        val root = view as ConstraintLayout
        binding = OnboardingBinding(root, getStartedButton, dotsIndicator, skipImage, titleText, backText, viewpager)
        // The root must be the content view before its children are wired to the adapter and
        // listeners.
        setContentView(root)

        binding.viewpager.adapter = adapter
        // This call comes after the adapter is assigned, so the indicator binds to a pager that
        // already has its pages.
        binding.dotsIndicator.setViewPager2(binding.viewpager)

        // Both arrays use the same two colors in opposite order. backgroundAnimator runs white to
        // primary and textAnimator runs primary to white. The button's fill and its text therefore
        // swap colors.
        val colors = intArrayOf(Color.parseColor("#ffffff"), resources.getColor(R.color.primary, this.theme))
        val colorsReverse = intArrayOf(colors[1], colors[0])

        // Neither animator is started here. Both are handed to PageChangeListener below, and the
        // update listeners react to whatever values they produce.
        val backgroundAnimator = ValueAnimator.ofArgb(*colors)
        val textAnimator = ValueAnimator.ofArgb(*colorsReverse)

        backgroundAnimator.addUpdateListener {
            val bgColor = backgroundAnimator.animatedValue as Int
            // The tint is applied to the wrapped form of the button's current background, not set
            // through the button itself.
            val wrapDrawable = DrawableCompat.wrap(binding.getStartedButton.background)
            DrawableCompat.setTint(wrapDrawable, bgColor)
        }
        textAnimator.addUpdateListener {
            binding.getStartedButton.setTextColor(textAnimator.animatedValue as Int)
        }
        binding.viewpager.registerOnPageChangeCallback(PageChangeListener(this, backgroundAnimator, textAnimator))
        binding.titleText.setText(pages[0])
        binding.skipImage.setOnClickListener(this::onSkipClicked)
        binding.backText.setOnClickListener(this::onBackClicked)
        binding.getStartedButton.setOnClickListener(this::onGetStartedClicked)

    }

    private fun onBackClicked(v: View) {
        this.onBackPressed()
    }

    private fun onSkipClicked(v: View) {
        this.onBackPressed()
    }

    private fun onGetStartedClicked(v: View) {
        // The index starts at 0, so 2 is the third of the three entries in pages. Skip and back
        // never write this preference. The boolean that commit returns is ignored.
        if(binding.viewpager.currentItem == 2) { // last page
            val preferences = PreferenceStore.getPreferences()
            preferences.edit().putInt("CountForOnboardDisplays", 4).commit()
        }
        // The screen closes whether or not the preference was written.
        this.onBackPressed()
    }

}
