/*
 * Lists services from either TMLocationService items or plain names. Setting either list redraws
 * every row.
 */
package com.peldalio.fuelbook.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbook.adapters.viewholder.ServicesListItemViewHolder
import com.peldalio.fuelbookshared.model.TMLocationService

class ServicesAdapter : RecyclerView.Adapter<ServicesListItemViewHolder>() {
    var items: List<TMLocationService>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var names: List<String>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ServicesListItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.services_list_item, parent, false)

        return ServicesListItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Items take precedence, so when both lists are set the row count follows items.
        if (items != null)
            return items!!.size
        else if (names != null)
            return names!!.size

        return 0
    }

    /**
     * With both lists set, each row is bound twice and the name, bound last, is shown. In that
     * case names needs at least as many entries as items, or the lookup throws.
     */
    override fun onBindViewHolder(holder: ServicesListItemViewHolder, position: Int) {
        if (items != null)
            holder.bindItem(items!![position])

        if (names != null)
            holder.bindItem(names!![position])
    }

}
