/*
 * Registers a fuel code with a first name, last name and email, or shows a stored registration and
 * lets the user reset it. onCreate builds the binding from the inflated layout. When SessionStore
 * already holds a code, it fills and locks the four fields and turns the submit button into a
 * reset button. Submitting hands the field texts to FuelCodeViewModel, and its error and
 * registered events return through observers that hide the loading indicator and then update the
 * form. Both reset paths clear SessionStore and Cache and reopen the form, and the reset link also
 * deletes stored TMFuelCodeUserForm records.
 */
package com.peldalio.fuelbookcore.ui.menu

import com.peldalio.fuelbook.activity.R
import fuelcode.CodeWatcher
import fuelcode.EmailWatcher
import fuelcode.EventObserver
import fuelcode.FirstNameWatcher
import fuelcode.FuelCodeViewModel
import fuelcode.LastNameWatcher
import event.Event
import loading.LoadingIndicator
import session.SessionStore
import cache.Cache
import analytics.Analytics
import analytics.EventParamsBuilder
import appcontext.AppContext
import tracking.ScreenTracker
import storage.RecordStore
import databinding.FuelCodeBinding
import app.AppProvider
import views.ViewLookup
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.transition.Slide
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import apptentive.com.android.feedback.Apptentive
import com.peldalio.fuelbookshared.model.TMFuelCodeUserForm
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FuelCodeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or observer is attached, so the companion helpers
     * can safely read it through the activity.
     */
    lateinit var binding: FuelCodeBinding

    lateinit var viewModel: FuelCodeViewModel

    /**
     * The button is enabled when a code is stored, or when all four checks pass: the code has at
     * least 4 characters, both names are non-blank and the email matches Patterns.EMAIL_ADDRESS.
     * For example, code "123" with valid names and email gives false, so the button is disabled.
     */
    fun updateSubmitState() {
        val codeValid = (binding.codeInput.text?.length ?: 0) >= 4
        val firstValid = !binding.firstNameInput.text.isNullOrBlank()
        val lastValid = !binding.lastNameInput.text.isNullOrBlank()
        // Null text is matched as an empty string, which never matches, so a null email counts as
        // invalid.
        val emailValid = Patterns.EMAIL_ADDRESS.matcher(binding.emailInput.text ?: "").matches()

        // The stored-code check keeps the button usable while the fields are locked, because in
        // that state it acts as the reset button.
        binding.submitButton.isEnabled = SessionStore.fuelCode() != null || (codeValid && firstValid && lastValid && emailValid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.enterTransition = Slide(Gravity.END)

        // Every view of the layout must be present; the first missing one is reported by its resource name
        val root = layoutInflater.inflate(R.layout.activity_fuel_code, null, false)
        // A view found with this id but of another type fails the nullable cast with
        // ClassCastException rather than reaching missingView.
        val submitButton = ViewLookup.findChildById(root, R.id.submitButton) as Button?
            ?: throw missingView(root, R.id.submitButton)
        val codeInput = ViewLookup.findChildById(root, R.id.codeInput) as TextInputEditText?
            ?: throw missingView(root, R.id.codeInput)
        val emailInput = ViewLookup.findChildById(root, R.id.emailInput) as TextInputEditText?
            ?: throw missingView(root, R.id.emailInput)
        val firstNameInput = ViewLookup.findChildById(root, R.id.firstNameInput) as TextInputEditText?
            ?: throw missingView(root, R.id.firstNameInput)
        val lastNameInput = ViewLookup.findChildById(root, R.id.lastNameInput) as TextInputEditText?
            ?: throw missingView(root, R.id.lastNameInput)
        // These views are only checked for presence; the binding does not keep them.
        ViewLookup.findChildById(root, R.id.headerImage) as ImageView?
            ?: throw missingView(root, R.id.headerImage)
        ViewLookup.findChildById(root, R.id.codeLayout) as TextInputLayout?
            ?: throw missingView(root, R.id.codeLayout)
        ViewLookup.findChildById(root, R.id.emailLayout) as TextInputLayout?
            ?: throw missingView(root, R.id.emailLayout)
        ViewLookup.findChildById(root, R.id.firstNameLayout) as TextInputLayout?
            ?: throw missingView(root, R.id.firstNameLayout)
        ViewLookup.findChildById(root, R.id.lastNameLayout) as TextInputLayout?
            ?: throw missingView(root, R.id.lastNameLayout)
        val toolbar = ViewLookup.findChildById(root, R.id.toolbar) as Toolbar?
            ?: throw missingView(root, R.id.toolbar)
        ViewLookup.findChildById(root, R.id.infoText) as TextView?
            ?: throw missingView(root, R.id.infoText)
        val resetCodeText = ViewLookup.findChildById(root, R.id.resetCodeText) as TextView?
            ?: throw missingView(root, R.id.resetCodeText)
        val statusText = ViewLookup.findChildById(root, R.id.statusText) as TextView?
            ?: throw missingView(root, R.id.statusText)

        // The layout root must be a ConstraintLayout, or this cast throws.
        val layout = root as ConstraintLayout
        binding = FuelCodeBinding(layout, submitButton, codeInput, emailInput, firstNameInput,
            lastNameInput, toolbar, resetCodeText, statusText)
        setContentView(layout)

        // The provider is scoped to this activity, so the view model and its events are shared
        // with any later instance created after a configuration change.
        viewModel = ViewModelProvider(this).get(FuelCodeViewModel::class.java)

        // Observers are tied to this activity's lifecycle, so results only reach the UI while it
        // is active.
        viewModel.errorEvents.observe(this, EventObserver {
            showFuelCodeError(this, it)
        })

        viewModel.registeredEvents.observe(this, EventObserver {
            handleRegisterSuccess(this, it)
        })

        // Load existing Fuel Code if available
        if (SessionStore.fuelCode() != null) {
            // Missing preference keys fall back to null, which leaves the matching field empty.
            binding.statusText.setText(R.string.statusRegistered)
            binding.codeInput.setText(SessionStore.fuelCode())
            binding.firstNameInput.setText(SessionStore.preferences().getString("DiscountFirst", null))
            binding.lastNameInput.setText(SessionStore.preferences().getString("DiscountLast", null))
            binding.emailInput.setText(SessionStore.preferences().getString("DiscountEmail", null))

            // Locked fields stop edits to a registered code, so the button can only reset it.
            listOf(binding.codeInput, binding.firstNameInput, binding.lastNameInput, binding.emailInput)
                .forEach { it.isEnabled = false }

            binding.submitButton.setText(R.string.resetLabel)
            // Set explicitly because enabled state is otherwise derived from field validity.
            binding.submitButton.isEnabled = true
            binding.resetCodeText.visibility = View.VISIBLE
        }

        // Watchers are attached after the pre-fill above, so restoring session values does not
        // trigger them.
        binding.codeInput.addTextChangedListener(CodeWatcher(this))
        binding.emailInput.addTextChangedListener(EmailWatcher(this))
        binding.firstNameInput.addTextChangedListener(FirstNameWatcher(this))
        binding.lastNameInput.addTextChangedListener(LastNameWatcher(this))

        binding.submitButton.setOnClickListener { onSubmitClick(this, it) }
        binding.toolbar.setNavigationOnClickListener { onNavigationClick(this, it) }

        // Reported under the screen name "Register".
        ScreenTracker.track("Register")

        val spanString = SpannableString(binding.resetCodeText.text)
        // The whole current text is underlined, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge from being underlined.
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.resetCodeText.text = spanString
        binding.resetCodeText.setOnClickListener { onResetClick(this, it) }
    }

    companion object {

        /**
         * The message carries the full resource name of the missing id, which makes layout
         * mismatches easy to locate.
         */
        private fun missingView(view: View, id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        private fun showFuelCodeError(activity: FuelCodeActivity, event: Event<String>?) {
            // A null event or a null value returns without hiding the loader or changing the UI.
            val message = event?.value() ?: return
            LoadingIndicator.hide(activity)

            // The match ignores case and looks for a substring, so "INVALID CODE given" sets an
            // inline error on the code field; any other message only shows a toast.
            if (message.contains("Invalid Code", ignoreCase = true)) {
                activity.binding.codeInput.error = "A Valid Fuel Code is Required."
            } else {
                Toast.makeText(activity, "There was a problem with your request; please try again.", Toast.LENGTH_SHORT).show()
            }
        }

        private fun onSubmitClick(activity: FuelCodeActivity, view: View) {
            // With a stored code this button resets instead of submitting, after confirmation.
            if (SessionStore.fuelCode() != null) {
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("Reset Code")
                    .setCancelable(true)
                    .setMessage(activity.resources.getString(R.string.resetCodePrompt))
                    .setPositiveButton(R.string.resetConfirm) { dialog, _ ->
                        SessionStore.clear()
                        Cache.instance.clear()

                        activity.binding.statusText.setText(R.string.statusNotRegistered)

                        // Fields are emptied and unlocked so a new code can be entered.
                        listOf(activity.binding.codeInput, activity.binding.firstNameInput, activity.binding.lastNameInput, activity.binding.emailInput)
                            .forEach {
                                it.setText("")
                                it.isEnabled = true
                            }

                        activity.binding.resetCodeText.visibility = View.GONE
                        // The button goes back to submitting; after the clear, fuelCode() is null,
                        // so its enabled state again follows field validity.
                        activity.binding.submitButton.setText(R.string.submitLabel)

                        dialog.dismiss()
                        Analytics.get(AppContext.context)
                            .track("Reset_Fuel_Code", EventParamsBuilder().build())
                    }
                dialogBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                dialogBuilder.create().show()
            } else {
                // Arguments are passed in the order code, email, first name, last name.
                activity.viewModel.submit(
                    activity.binding.codeInput.text.toString(),
                    activity.binding.emailInput.text.toString(),
                    activity.binding.firstNameInput.text.toString(),
                    activity.binding.lastNameInput.text.toString()
                )
                // The indicator is hidden again by showFuelCodeError or handleRegisterSuccess once
                // the view model reports back.
                LoadingIndicator.toggle(activity)
            }
        }

        private fun handleRegisterSuccess(activity: FuelCodeActivity, event: Event<Boolean>?) {
            // Only a true value counts as success; false or null events are ignored and leave the
            // loader showing.
            if (event?.value() == true) {
                LoadingIndicator.hide(activity)

                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("Success!")
                    .setCancelable(true)
                    .setMessage(activity.resources.getString(R.string.registrationSuccess))
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        finishAfterRegistration(activity, dialog, which)
                    }

                // The Apptentive event is engaged before the success dialog appears.
                Apptentive.engage("fuel_code_registered")
                dialogBuilder.create().show()

                // Puts the form into the same locked, registered state that onCreate restores from
                // a stored code.
                listOf(activity.binding.codeInput, activity.binding.firstNameInput, activity.binding.lastNameInput, activity.binding.emailInput)
                    .forEach { it.isEnabled = false }

                activity.binding.submitButton.setText(R.string.resetLabel)
                activity.binding.submitButton.isEnabled = true
                activity.binding.statusText.setText(R.string.statusRegistered)
                activity.binding.resetCodeText.visibility = View.VISIBLE
            }
        }

        private fun onNavigationClick(activity: FuelCodeActivity, view: View) {
            // Toolbar navigation behaves the same as the system back action.
            activity.onBackPressed()
        }

        private fun onResetClick(activity: FuelCodeActivity, view: View) {
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle("Reset Code")
                .setCancelable(true)
                .setMessage(activity.resources.getString(R.string.resetCodeMessage))
                .setPositiveButton(R.string.resetConfirm) { dialog, _ ->
                    RecordStore(TMFuelCodeUserForm::class.java, AppProvider.get()).delete(0L, null, null)

                    SessionStore.clear()
                    Cache.instance.clear()

                    activity.binding.statusText.setText(R.string.statusNotRegistered)

                    listOf(activity.binding.codeInput, activity.binding.firstNameInput, activity.binding.lastNameInput, activity.binding.emailInput)
                        .forEach {
                            it.setText("")
                            it.isEnabled = true
                        }

                    activity.binding.resetCodeText.visibility = View.GONE
                    activity.binding.submitButton.setText(R.string.submitLabel)

                    // The dialog is dismissed before the analytics event is tracked, and both
                    // reset paths use the same event name.
                    dialog.dismiss()
                    Analytics.get(AppContext.context)
                        .track("Reset_Fuel_Code", EventParamsBuilder().build())
                }
            dialogBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            dialogBuilder.create().show()
        }

        /**
         * Runs only from the success dialog's OK button, so the caller receives RESULT_OK only
         * after a registration succeeds.
         */
        private fun finishAfterRegistration(activity: FuelCodeActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

    }
}
