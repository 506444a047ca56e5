/*
 * Opens the private preferences file named "fuelbook" through the application instance, so callers
 * need no context.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences
import com.peldalio.fuelbook.FuelbookApp

/** The app's "fuelbook" preferences. */
object PreferenceStore {
    fun getPreferences(): SharedPreferences =
        FuelbookApp.getInstance().getSharedPreferences("fuelbook", Context.MODE_PRIVATE)
}
