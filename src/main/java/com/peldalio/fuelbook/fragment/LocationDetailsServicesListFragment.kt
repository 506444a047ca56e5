package com.peldalio.fuelbook.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldalio.fuelbook.FBBaseActivity
import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbook.adapters.ServicesAdapter
import com.peldalio.fuelbook.data.TMAppConfiguration
import com.peldalio.fuelbookshared.model.TMLocationService
import com.peldalio.fuelbookshared.model.TMService

import org.json.JSONArray

/**
 * Lists a location's services, sorted by name, with an optional "last updated" label.
 */
class LocationDetailsServicesListFragment : Fragment() {
    private val adapter = ServicesAdapter()
    var namesArray: List<String>? = null
        set(value) {
            field = value
            adapter.names = value
        }

    /**
     * A null array leaves the adapter's items unchanged.
     */
    var servicesArray: JSONArray? = null
        set(value) {
            field = value
            val list = ArrayList<TMLocationService>()
            servicesArray?.let {
                // The host must be an attached FBBaseActivity, otherwise this cast throws.
                val isWhiteLabel = (activity as FBBaseActivity).isPFJWhiteLabel
                val supportedServices: ArrayList<TMService> = TMAppConfiguration.getServices()

                (0 until it.length())
                        .map { idx -> TMLocationService(it.getJSONObject(idx)) }
                        .forEach { locationService ->
                            if (!isWhiteLabel || supportedServices.contains(locationService.service)) {
                                list.add(locationService)
                            }
                        }

                // compareValues orders services with a null name before named ones.
                list.sortWith(Comparator { o1, o2 -> compareValues(o1.service?.name, o2.service?.name) })
                adapter.items = list
            }
        }

    /**
     * Needs the view to exist, since requireView throws before onCreateView or after the view is
     * destroyed. Null hides the label.
     */
    var timeServicesUpdated: String? = null
        set(value) {
            field = value
            value?.let {
                requireView().findViewById<TextView>(R.id.tvServicesUpdated)?.text = String.format("Updated %s", timeServicesUpdated)
                requireView().findViewById<TextView>(R.id.tvServicesUpdated)?.visibility = View.VISIBLE
            } ?: run {
                requireView().findViewById<TextView>(R.id.tvServicesUpdated)?.visibility = View.GONE
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.services_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    /**
     * Returns 0 until items have been set.
     */
    fun getServicesCount(): Int {
        return adapter.items?.let {
            it.size
        } ?: run {
            0
        }
    }
}
