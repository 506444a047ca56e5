package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** App events, logged to Firebase Analytics. */
class Analytics private constructor(private val firebase: FirebaseAnalytics) {
    fun track(name: String, params: Bundle) {
        firebase.logEvent(name, params)
    }

    companion object {
        fun get(context: Context) = Analytics(FirebaseAnalytics.getInstance(context))
    }
}

/** Builds the parameters of an analytics event. */
class EventParamsBuilder {
    private val params = Bundle()

    fun build(): Bundle = Bundle(params)
}
