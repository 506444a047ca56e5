/*
 * Periodically fetches an announcement for the device's position and passes it to registered
 * listeners. When fine-location permission is granted, construction reads the best enabled
 * provider's last known fix; with no fix it uses 0,0 and asks for location updates, which stop
 * after the first fix arrives. Adding the first listener schedules a timer task every ten seconds
 * that asks the controller for an announcement, stores it, and calls onAnnouncementRetrieved, or
 * calls onClearAd when nothing comes back. Removing the last listener cancels and drops the timer,
 * and a later first listener creates a fresh one.
 */
package com.peldalio.fuelbook.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.peldalio.fuelbook.FuelbookApp
import com.peldalio.fuelbookshared.controller.AnnouncementController
import com.peldalio.fuelbookshared.model.FuelbookApplicationType
import com.peldalio.fuelbookshared.model.TMAnnouncement

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class AnnouncementHelper : LocationListener {
    private val DEBUG = "AnnouncementService"
    private var _controller: AnnouncementController? = null
    /**
     * Volatile because the coordinates are written from location callbacks and read by the timer
     * task on its own thread.
     */
    @Volatile
    private var _longitude = 0.0
    @Volatile
    private var _latitude = 0.0

    private var listeners: CopyOnWriteArrayList<OnAnnouncementRetrievedListener>
    val ANNOUNCEMENT_INTENT = "com.peldalio.fuelbook.intent.announcement"
    private val TIMER_FREQUENCY_MS = 10000L
    private val MAX_RUNS_WITHOUT_RESTART = 20
    // Two miles, in metres
    private val MINIMUM_DISTANCE_FOR_LOCATION_LISTENER = 2000 * 1.609344f

    private var _count: Int = 0

    interface OnAnnouncementRetrievedListener {
        fun onClearAd()
        fun onAnnouncementRetrieved(announcement: TMAnnouncement)
    }

    private var _locationManager: LocationManager? = null
    private var _bestProvider: String? = null
    private var locationServicePermitted = false

    /**
     * Read again from preferences on every access, so each fetch passes the current code even
     * though the controller keeps the code it was built with; null selects the code-less
     * controller constructor.
     */
    private val announcementControllerCode: String?
        get() {
            val prefs = FuelbookApp.instance.getSharedPreferences(
                "fuelbook",
                Context.MODE_PRIVATE
            )
            return prefs.getString("DiscountProgram", null)
        }

    private val applicationType: FuelbookApplicationType
        get() = if (FuelbookApp.instance.isWhiteLabel) FuelbookApplicationType.QUICK else FuelbookApplicationType.NORMAL

    /**
     * The controller receives the coordinates held at this moment, which is why init resolves the
     * location before calling this.
     */
    private fun initializeAnnouncementController(code: String?) {
        if (code == null)
            _controller = AnnouncementController(_latitude, _longitude, applicationType)
        else
            _controller = AnnouncementController(code, _latitude, _longitude, applicationType)
    }

    /**
     * After the first non-null fix the listener unregisters, so later movement does not update the
     * coordinates.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            _latitude = location.latitude
            _longitude = location.longitude

            _locationManager?.removeUpdates(this)
        }
    }

    override fun onProviderDisabled(provider: String?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    /**
     * Relies on _locationManager being set whenever locationServicePermitted is true, as init
     * does. With enabledOnly true, getBestProvider returns null when no provider is enabled, and
     * the coordinates fall back to 0,0.
     */
    private fun initializeBestProvider() {
        val criteria = Criteria()
        if (locationServicePermitted)
            _bestProvider = _locationManager!!.getBestProvider(criteria, true)

        if (_bestProvider != null) {
            if (ContextCompat.checkSelfPermission(
                    FuelbookApp.instance,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val location = _locationManager!!.getLastKnownLocation(_bestProvider!!)
                location?.let {
                    _latitude = location.latitude
                    _longitude = location.longitude
                } ?: run {
                    _latitude = 0.0
                    _longitude = 0.0
                    // Minimum interval is 5 × 10000 = 50000 ms and minimum distance is 2000 ×
                    // 1.609344 = 3218.688 m between updates.
                    _locationManager?.requestLocationUpdates(
                        _bestProvider!!,
                        5 * TIMER_FREQUENCY_MS,
                        MINIMUM_DISTANCE_FOR_LOCATION_LISTENER,
                        this
                    )
                }
            }
        } else {
            _latitude = 0.0
            _longitude = 0.0
        }
    }

    private var mTimer: Timer? = null

    /**
     * The location manager must be assigned before initializeBestProvider dereferences it, and
     * location must be resolved before the controller is built.
     */
    init {
        listeners = CopyOnWriteArrayList()
        if (ContextCompat.checkSelfPermission(
                FuelbookApp.instance,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            this._locationManager = FuelbookApp.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            this.locationServicePermitted = true
            initializeBestProvider()
        } else {
            this.locationServicePermitted = false
        }
        initializeAnnouncementController(announcementControllerCode)

        // Nothing is scheduled here; fetching starts only when a listener is added.
        mTimer = Timer()
    }

    fun addOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        listeners.add(listener)
        // Only the change from zero to one listener schedules, so later listeners share the
        // running task; a zero delay fetches immediately.
        if (listeners.size == 1) {
            // A cancelled Timer cannot take new tasks, so removal nulls it and this creates a
            // replacement.
            if (mTimer == null) mTimer = Timer()
            mTimer!!.scheduleAtFixedRate(generateTask(), 0, TIMER_FREQUENCY_MS)
        }

    }

    /**
     * Runs on the Timer's background thread, so listeners are called off the main thread. Missing
     * dates are stored as -1, otherwise as epoch milliseconds.
     */
    fun generateTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                val announcement = _controller?.getAnnouncement(FuelbookApp.instance, announcementControllerCode, _latitude, _longitude)
                announcement?.let {
                    AnnouncementController.setStoredAnnouncement(
                            announcement.name
                            , announcement.details
                            , announcement.urlForImage
                            , announcement.urlForTouch
                            , if (announcement.dateChanged != null) announcement.dateChanged!!.time else -1
                            , if (announcement.expirationDate != null) announcement.expirationDate!!.time else -1
                            , announcement.style
                            , announcement.id.toString()
                            , announcement.urlForBanner
                            , announcement.urlForBannerLarge
                            , announcement.doesOpenInBrowser()
                            , announcement.phoneNumber
                            , announcement.email
                    )

                    // CopyOnWriteArrayList iterates over a snapshot, so a listener removing itself
                    // during the callback does not break the loop.
                    for (listener in listeners) {
                        listener.onAnnouncementRetrieved(announcement)
                    }

                } ?: run {
                    for (listener in listeners) {
                        listener.onClearAd()
                    }
                }
            }
        }
    }

    fun removeOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            mTimer?.cancel()
            mTimer = null
        }
    }

    companion object {

        /**
         * Any read that finds the field null builds a new helper, including after it has been set
         * to null, so a read always yields an instance.
         */
        var instance: AnnouncementHelper? = null
            get() {
                if (null == field) {
                    field = AnnouncementHelper()
                }
                return field
            }
    }
}
