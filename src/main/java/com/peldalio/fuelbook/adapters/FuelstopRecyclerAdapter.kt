/*
 * Feeds fuel prices into fuelstop rows and flags the cheapest one. Setting fuelstops or
 * iftaSorting recomputes idOfBestPrice and then redraws every row. With iftaSorting on, prices are
 * ranked by the amount less IFTA, otherwise by the plain amount. Each bind compares the row's id
 * with idOfBestPrice and sends taps to the click listener.
 */
package com.peldalio.fuelbook.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbook.adapters.viewholder.FuelstopViewHolder
import com.peldalio.fuelbookshared.model.TMFuelFilterType
import com.peldalio.fuelbookshared.model.TMPrice

class FuelstopRecyclerAdapter(
    val isWhiteLabel: Boolean,
    val isPFJ: Boolean
) : RecyclerView.Adapter<FuelstopViewHolder>() {

    private var hasCode = false
    var iftaSorting = false
        set(value) {
            field = value
            // The best price depends on the sort, so the list is set again to find it anew; that
            // also refreshes the rows.
            fuelstops = fuelstops
        }

    /**
     * Stays -1 until a non-empty list arrives. A later null or empty list leaves the previous id
     * in place.
     */
    var idOfBestPrice: Long = -1

    var onPriceClickListener: OnPriceClickListener? = null
    var fuelFilterType = TMFuelFilterType.DIESEL
    var fuelstops: List<TMPrice>? = null
        set(value) {
            field = value

            if ((value?.size ?: 0) > 0)
            {
                // sortedBy is stable, so ties go to the earliest entry. For example, amounts 3.10,
                // 2.95, 2.95 pick the second entry's id.
                idOfBestPrice =
                    if(iftaSorting)
                        value!!.sortedBy { it.fuelPriceAmountLessIFTA }[0].id
                    else
                        value!!.sortedBy{it.fuelPriceAmount}[0].id
            }

            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FuelstopViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fuelstop_cell, parent, false)

        return FuelstopViewHolder(view)
    }

    override fun getItemCount(): Int {
        return fuelstops?.count() ?: 0
    }

    override fun onBindViewHolder(holder: FuelstopViewHolder, position: Int) {
        val price = fuelstops!![position]
        holder.bindItem(
            price,
            hasCode,
            iftaSorting,
            isWhiteLabel,
            fuelFilterType,
            isPFJ,
            fuelstops!![position].id == idOfBestPrice
        )

        holder.itemView.setOnClickListener {
            onPriceClickListener?.onPriceClicked(fuelstops!![position])
        }
    }

    interface OnPriceClickListener {
        fun onPriceClicked(price: TMPrice)
    }
}
