/*
 * Rotates through a server-fetched list of announcements and pushes one to every registered
 * listener on each tick of a java.util.Timer running every ten seconds. The first listener added
 * starts the timer, and removing the last one cancels it. On each tick the helper checks whether
 * AppSettings.code has changed or the cached list is missing or older than 30 seconds. If so, it
 * refetches, and the success callback sorts the list, drops expired items, resets the rotation and
 * emits at once. Otherwise it emits the next item, or tells listeners to clear when none remain.
 * Separate methods report impressions and clicks to the server, Apptentive and Firebase analytics.
 */
package com.peldalio.fuelbookcore.model.helper

import analytics.AnalyticsFactory
import analytics.EventParamsBuilder
import apptentive.com.android.feedback.Apptentive
import com.peldalio.fuelbookcore.FBCApp
import com.peldalio.fuelbookcore.model.TMAnnouncement
import firebase.FirebaseRoot
import logging.Logger
import network.ResponseCallback
import remote.EntityRequest
import resources.StringResourceIds
import settings.AppSettings
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class AnnouncementHelper {
    private val TIMER_FREQUENCY_MS: Long = 10000
    private var index: Int = 0
    private var _count: Int = 0
    /**
     * Copy-on-write lets the timer thread iterate while listeners are added or removed on other
     * threads without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<OnAnnouncementRetrievedListener>()
    /**
     * Null until the first successful fetch; needsToResync treats null as stale.
     */
    private var announcements: Array<TMAnnouncement>? = null
    private var announcement: TMAnnouncement? = null
    private var mTimer: Timer? = null
    private var code = ""
    private var lastSynced: Date? = null

    private fun getCode(): String? {
        return AppSettings.code
    }

    private fun getNextAnnouncement() {
        // A refresh emits nothing on this tick; emission comes from the fetch callback instead. If
        // the very first fetch fails, announcements stays null, so the next tick retries.
        if (hasCodeChanged() || needsToResync()) {
            refreshAnnouncements()
            return
        }

        if ((announcements?.count() ?: 0) > 0) {
            // Index keeps growing and the modulo wraps it, e.g. with 3 items and index 4, 4 % 3 =
            // 1 picks the second item.
            announcement = announcements!![index % announcements!!.count()]
            index += 1

            for (listener in listeners) {
                listener.onAnnouncementRetrieved(announcement!!)
            }
        }
        else {
            // Reached before any fetch succeeds, or when every fetched item was expired.
            announcement = null

            for (listener in listeners) {
                listener.onClearAd()
            }
        }
    }

    /**
     * Stores the new code as a side effect, so only the first tick after a change reports true; a
     * null code counts as "".
     */
    private fun hasCodeChanged(): Boolean {
        if (code != (getCode() ?: "")) {
            code = getCode() ?: ""
            return true
        }
        return false
    }

    // Resync when nothing is loaded yet or the last sync is older than 30 seconds
    private fun needsToResync(): Boolean {
        if (lastSynced != null && announcements != null) {
            // With 10-second ticks, one fetched list serves about three ticks before a refetch.
            if ((Date().time - lastSynced!!.time) <= 30000) return false
        }
        return true
    }

    private fun refreshAnnouncements() {
        // Stamped before sending, so a failed refresh with a list already cached keeps rotating
        // the old list for another 30 seconds.
        lastSynced = Date()

        // Missing values default to "0"; a coordinate of exactly 0 on either axis means no
        // location is sent.
        val lat = AppSettings.preferences.getString("latitude", "0")!!.toDouble()
        val lon = AppSettings.preferences.getString("longitude", "0")!!.toDouble()

        val query = HashMap<String, String>()

        if (lat != 0.0 && lon != 0.0) {
            query["tm-lat"] = lat.toString()
            query["tm-lon"] = lon.toString()
        }

        EntityRequest<TMAnnouncement>(TMAnnouncement::class.java, FBCApp.instance).send(null, "index", query, object: ResponseCallback<Array<TMAnnouncement>>(Array<TMAnnouncement>::class.java) {
            override fun onSuccess(response: Array<TMAnnouncement>?) {
                if (response != null) {

                    // Array.sort uses TMAnnouncement's natural ordering, so rotation follows that
                    // order.
                    response.sort()
                    announcements = response.asList().filter { !it.isExpired() }.toTypedArray()
                    // Restart rotation at the first item of the new list; a null response leaves
                    // the old list and index untouched.
                    index = 0

                    getNextAnnouncement()
                }
            }

            override fun callFailed(message: String?, responseCode: Int) {
                // Failure is only logged; listeners get no onClearAd.
                Logger.error("%d: %s", responseCode, message)
            }
        })
    }

    fun addOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        listeners.add(listener)

        // Only the first listener starts ticking, with no initial delay; later listeners just join
        // the list.
        if (listeners.count() == 1) {
            if (mTimer == null) {
                mTimer = Timer()
            }

            mTimer!!.scheduleAtFixedRate(generateTask(),0, TIMER_FREQUENCY_MS)
        }
    }

    /**
     * A fresh task each time, because a TimerTask can be scheduled only once.
     */
    fun generateTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                getNextAnnouncement()
            }
        }
    }

    fun getAnnouncement(): TMAnnouncement? {
        return announcement
    }

    fun performAnnouncementHit(id: Long) {

        EntityRequest<TMAnnouncement>(TMAnnouncement::class.java, FBCApp.instance).send(id, "", null, null)

        Apptentive.engage("announcement_clicked")

        val analytics = AnalyticsFactory.create(FirebaseRoot)
        val params = EventParamsBuilder()
        params.putLong("Id", id)
        analytics.logEvent("Announcement_Click", params.build())
    }

    /**
     * Unlike performAnnouncementHit, this sends the click type as a query value keyed by the
     * analytics prefix plus "analyticsLabel", and engages no Apptentive event.
     */
    fun performAnnouncementHitWithClickType(id: Long, clickType: String) {
        val query = HashMap<String, String>()
        query[String.format("%s%s", FBCApp.instance.getString(StringResourceIds.analyticsPrefix), "analyticsLabel")] = clickType

        EntityRequest<TMAnnouncement>(TMAnnouncement::class.java, FBCApp.instance).send(id, "", query, null)

        val analytics = AnalyticsFactory.create(FirebaseRoot)
        val params = EventParamsBuilder()
        params.putLong("Id", id)
        params.putString("Click_Type", clickType)
        analytics.logEvent("Announcement_Click_Type", params.build())
    }

    fun removeOnAnnouncementRetrievedListener(listener: OnAnnouncementRetrievedListener) {
        listeners.remove(listener)

        if (listeners.isEmpty()) {
            if (mTimer != null) {
                mTimer!!.cancel()
            }

            // A cancelled Timer cannot be scheduled again, so dropping it lets the next first
            // listener create a new one.
            mTimer = null
        }
    }

    /**
     * The next tick overwrites whatever is set here.
     */
    fun setAnnouncement(announcement: TMAnnouncement?) {
        this.announcement = announcement
    }

    fun setAnnouncementImpressionHit(id: Long) {
        EntityRequest<TMAnnouncement>(TMAnnouncement::class.java, FBCApp.instance).send(id, "impression", null, null)

        Apptentive.engage("announcement_impression")

        val analytics = AnalyticsFactory.create(FirebaseRoot)
        val params = EventParamsBuilder()
        params.putLong("Id", id)
        analytics.logEvent("Announcement_Impression", params.build())
    }

    /**
     * Both callbacks can run on the Timer's worker thread, so UI work must switch threads itself.
     */
    interface OnAnnouncementRetrievedListener {
        fun onAnnouncementRetrieved(announcement: TMAnnouncement)
        fun onClearAd()
    }
}
