/*
 * Keeps at most one non-cancellable spinner dialog per activity. toggle shows a spinner, or hides
 * the existing one, and hide dismisses it if one is present.
 */
package loading

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import java.util.WeakHashMap

/** A spinner shown over an activity while it waits for the network. */
object LoadingIndicator {
    /**
     * Weak keys let a destroyed activity's entry go once it is collected.
     */
    private val shown = WeakHashMap<Activity, Dialog>()

    fun toggle(activity: Activity) {
        if (shown.containsKey(activity)) {
            hide(activity)
            return
        }
        val dialog = Dialog(activity)
        dialog.setContentView(ProgressBar(activity))
        dialog.setCancelable(false)
        dialog.show()
        shown[activity] = dialog
    }

    fun hide(activity: Activity) {
        shown.remove(activity)?.dismiss()
    }
}
