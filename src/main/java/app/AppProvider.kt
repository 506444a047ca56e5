/*
 * Returns the application instance, which stays null until the application's onCreate has run.
 */
package app

import android.app.Application
import com.peldalio.fuelbook.FuelbookApp

/** The running application. */
object AppProvider {
    /**
     * Reads the static field at each call, so a value fetched before startup would be null.
     */
    fun get(): Application = FuelbookApp.getInstance()
}
