// Stands in for the Apptentive SDK's entry point (no registry serves it): engage() records that
// the user reached an event, which is what the app hands it; no interaction is configured here.
package apptentive.com.android.feedback

import android.util.Log

object Apptentive {
    fun engage(event: String) {
        Log.i("Apptentive", "engaged: $event")
    }
}
