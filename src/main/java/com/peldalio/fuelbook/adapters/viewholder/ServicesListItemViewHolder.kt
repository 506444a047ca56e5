/*
 * Fills a services row's single text view, either from a location service or from a bare name.
 */
package com.peldalio.fuelbook.adapters.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbookshared.model.TMLocationService

class ServicesListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindItem(locationService: TMLocationService) {
        // A null or zero quantity shows only the name, while quantity 2 gives "Name (2)". A null
        // service prints "null" through %s here, or leaves the text empty in the else branch.
        if ((locationService.quantity ?: 0) > 0) {
            itemView.findViewById<TextView>(R.id.tvServiceName).text = String.format(
                "%s (%d)",
                locationService.service?.displayName,
                locationService.quantity ?: 0
            )
        } else {
            itemView.findViewById<TextView>(R.id.tvServiceName).text =
                locationService.service?.displayName
        }
    }

    fun bindItem(name: String) {
        itemView.findViewById<TextView>(R.id.tvServiceName).text = name
    }
}
