/*
 * Reports a screen by name as Firebase Analytics' standard screen-view event, with the application
 * instance as context, so callers need none.
 */
package tracking

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.peldalio.fuelbook.FuelbookApp

/** Logs a screen view to Firebase Analytics. */
object ScreenTracker {
    fun track(screenName: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        FirebaseAnalytics.getInstance(FuelbookApp.getInstance()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
