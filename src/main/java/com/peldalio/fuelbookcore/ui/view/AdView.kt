/*
 * A ConstraintLayout that inflates ad_view into itself and shows a TMAnnouncement in one of two
 * ways. If the announcement has a banner URL, the picture is loaded into ad_banner with Picasso.
 * Otherwise ad_banner is hidden and ad_title shows the announcement's name in bold, followed by
 * its details.
 */
package com.peldalio.fuelbookcore.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldalio.fuelbookshared.model.TMAnnouncement
import com.squareup.picasso.Picasso
import android.webkit.URLUtil
import com.peldalio.fuelbook.activity.R

@SuppressLint("SetTextI18n")
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    // The listener is not kept: it always reads as null.
    var onInteractionListener: View.OnClickListener?
        get() = null
        set(value) {}

    /**
     * Each call sets both the banner's visibility and the title, so a reused view shows no
     * leftover state from an earlier announcement.
     */
    fun setAnnouncement(announcement: TMAnnouncement) {

        // The large banner is preferred. The regular banner is used only when the large one is
        // null.
        var pictureUrl = announcement.urlForBannerLarge
        if (pictureUrl == null)
            pictureUrl = announcement.urlForBanner

        val imageView: ImageView = findViewById(R.id.ad_banner)

        if (pictureUrl != null) {

            URLUtil.isValidUrl(pictureUrl)
            imageView.visibility = View.VISIBLE
            // fit() scales the image to the ImageView's measured size, and centerCrop() fills that
            // area, cropping the overflow.
            Picasso.get().load(pictureUrl).fit().centerCrop().into(imageView)
            val message = String.format("%s %s", "", "")
            val text = SpannableStringBuilder(message)
            text.setSpan(
                StyleSpan(Typeface.BOLD), 0, 0,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            findViewById<TextView>(R.id.ad_title).text = text
        } else {

            val author = announcement.name ?: ""
            val message = announcement.details ?: ""
            // With name "Ab" and details "Cd" the text is "Ab Cd", and the span below bolds
            // indices 0 to 2, which is "Ab". A null name gives a zero-length span and text that
            // starts with a space.
            val messageForPresentation = String.format("%s %s", author, message)
            val text = SpannableStringBuilder(messageForPresentation)
            text.setSpan(
                StyleSpan(Typeface.BOLD),
                0, author.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            findViewById<TextView>(R.id.ad_title).text = text
            // INVISIBLE keeps the banner's space in the layout, unlike GONE.
            imageView.visibility = View.INVISIBLE
        }
    }

    init {
        // Passing this as the root attaches the inflated children to this view, which is what lets
        // findViewById in setAnnouncement find ad_banner and ad_title.
        View.inflate(context, R.layout.ad_view, this)
        setBackgroundResource(R.drawable.ad_background)
        // The empty listener makes the view clickable, so it takes click events itself.
        setOnClickListener { }
    }
}
