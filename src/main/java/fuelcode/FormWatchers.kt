/*
 * Text watchers for the fuel code form: once an edit of a field is finished, the activity
 * re-evaluates whether the form can be submitted. The four subclasses add nothing, so each field
 * gets its own named type with the same behaviour.
 */
package fuelcode

import android.text.Editable
import android.text.TextWatcher
import com.peldalio.fuelbookcore.ui.menu.FuelCodeActivity

/** Re-checks the fuel code form after each edit of one of its fields. */
open class FormFieldWatcher(private val activity: FuelCodeActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Runs after the edit is applied, so the activity sees the new field text.
     */
    override fun afterTextChanged(s: Editable?) {
        activity.updateSubmitState()
    }
}

class CodeWatcher(activity: FuelCodeActivity) : FormFieldWatcher(activity)
class EmailWatcher(activity: FuelCodeActivity) : FormFieldWatcher(activity)
class FirstNameWatcher(activity: FuelCodeActivity) : FormFieldWatcher(activity)
class LastNameWatcher(activity: FuelCodeActivity) : FormFieldWatcher(activity)
