/*
 * Inflates the offer details layout, confirms that each required child view is present, and
 * returns the layout root as a ConstraintLayout. The views it finds are only checked: none is kept
 * or filled with data, and onViewCreated adds no further setup.
 */
package com.peldalio.fuelbookcore.ui.offers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import bindings.ViewBindings
import com.peldalio.fuelbook.activity.R

/**
 * Offer Details Fragment.
 */
class OfferDetailsFragment : Fragment {

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, for
     * example after a configuration change.
     */
    public constructor() : super()

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View {
        // The view is inflated with attachToRoot false because the fragment framework attaches the
        // returned view to container itself. Container is passed only so the root gets its layout
        // params.
        val view = inflater.inflate(R.layout.fragment_offer_details, container, false)
        // Builds the exception for an absent child. getResourceName gives the full
        // "package:id/entry" form, such as one ending in "id/offer_card", so the message names the
        // missing view.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Every required child of the layout has to be present, the first missing one is reported.
        ViewBindings.findChildViewById<CardView>(view, R.id.offer_card)
            ?: throw missingView(R.id.offer_card)
        ViewBindings.findChildViewById<FrameLayout>(view, R.id.offer_frame)
            ?: throw missingView(R.id.offer_frame)
        ViewBindings.findChildViewById<View>(view, R.id.offer_divider)
            ?: throw missingView(R.id.offer_divider)
        ViewBindings.findChildViewById<ImageView>(view, R.id.offer_image)
            ?: throw missingView(R.id.offer_image)
        ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar)
            ?: throw missingView(R.id.toolbar)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_heading)
            ?: throw missingView(R.id.offer_heading)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_title)
            ?: throw missingView(R.id.offer_title)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_subtitle)
            ?: throw missingView(R.id.offer_subtitle)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_summary)
            ?: throw missingView(R.id.offer_summary)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_details)
            ?: throw missingView(R.id.offer_details)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_caption)
            ?: throw missingView(R.id.offer_caption)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_info)
            ?: throw missingView(R.id.offer_info)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_note)
            ?: throw missingView(R.id.offer_note)
        ViewBindings.findChildViewById<TextView>(view, R.id.offer_footer)
            ?: throw missingView(R.id.offer_footer)
        // The cast throws ClassCastException if the layout's root is not a ConstraintLayout, even
        // though the return type only needs a View.
        return view as ConstraintLayout
    }

    /**
     * This override is empty, so nothing is set up after the view hierarchy exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

}
