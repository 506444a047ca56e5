/*
 * Exposes the application as a Context with no Context in hand; it is null before the
 * application's onCreate runs.
 */
package appcontext

import android.content.Context
import com.peldalio.fuelbook.FuelbookApp

/** The application context. */
object AppContext {
    val context: Context get() = FuelbookApp.getInstance()
}
