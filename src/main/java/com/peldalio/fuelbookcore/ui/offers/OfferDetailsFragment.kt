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
import com.peldalio.fuelbook.activity.R.id as ResourceIds
import com.peldalio.fuelbook.activity.R.layout as ResourceLayouts

/**
 * Offer Details Fragment.
 */
class OfferDetailsFragment : Fragment {

    /**
     * The framework recreates fragments through the public no-argument constructor, so it has to
     * stay.
     */
    public constructor() : super()

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would add it twice.
        val view = inflater.inflate(ResourceLayouts.fragment_offer_details, container, false)
        // The message shows the resource name of the missing ID rather than its number, which
        // makes a broken layout easier to trace.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Every required child of the layout has to be present, the first missing one is reported.
        ViewBindings.findChildViewById<CardView>(view, ResourceIds.offer_card)
            ?: throw missingView(ResourceIds.offer_card)
        ViewBindings.findChildViewById<FrameLayout>(view, ResourceIds.offer_frame)
            ?: throw missingView(ResourceIds.offer_frame)
        ViewBindings.findChildViewById<View>(view, ResourceIds.offer_divider)
            ?: throw missingView(ResourceIds.offer_divider)
        ViewBindings.findChildViewById<ImageView>(view, ResourceIds.offer_image)
            ?: throw missingView(ResourceIds.offer_image)
        ViewBindings.findChildViewById<Toolbar>(view, ResourceIds.toolbar)
            ?: throw missingView(ResourceIds.toolbar)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_heading)
            ?: throw missingView(ResourceIds.offer_heading)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_title)
            ?: throw missingView(ResourceIds.offer_title)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_subtitle)
            ?: throw missingView(ResourceIds.offer_subtitle)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_summary)
            ?: throw missingView(ResourceIds.offer_summary)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_details)
            ?: throw missingView(ResourceIds.offer_details)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_caption)
            ?: throw missingView(ResourceIds.offer_caption)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_info)
            ?: throw missingView(ResourceIds.offer_info)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_note)
            ?: throw missingView(ResourceIds.offer_note)
        ViewBindings.findChildViewById<TextView>(view, ResourceIds.offer_footer)
            ?: throw missingView(ResourceIds.offer_footer)
        // The root is cast only after every child has been found, so a layout whose root is not a
        // ConstraintLayout fails here with ClassCastException.
        return view as ConstraintLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

}
