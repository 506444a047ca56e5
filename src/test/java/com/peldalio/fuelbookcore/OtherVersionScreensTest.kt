/*
 * Drives the fuel-code form, the onboarding pager, the offer details fragment and the Compose main
 * activity in Robolectric through their real views, then checks what they wrote to the fuelbook
 * shared preferences. The form tests fill the four inputs with fill and send them with submit.
 * submit aims WebServiceSettings.BASE_URL_PROPERTY at a fresh StandInServer and alternates idling
 * the main looper with short sleeps until a dialog or a field error appears. The keys
 * DiscountProgram, DiscountFirst and CountForOnboardDisplays that the screens store are what the
 * assertions read back.
 */
package com.peldalio.fuelbookcore

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.formasytems.fuelbook.WebServiceSettings
import com.google.android.material.textfield.TextInputEditText
import com.peldalio.fuelbook.activity.R
import com.peldalio.fuelbookcore.ui.menu.FuelCodeActivity
import com.peldalio.fuelbookcore.ui.offers.OfferDetailsFragment
import com.peldalio.fuelbookcore.ui.onboard.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class OtherVersionScreensTest {
    /**
     * A getter rather than a stored value, so each read fetches the prefs from the application
     * Robolectric holds at that moment.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE)

    /**
     * Drains the tasks queued on the main looper, so posted UI work such as a dialog shown from a
     * callback runs before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Overwrites all four inputs on each call. The email defaults to a well-formed address, so a
     * caller changes only the field under test.
     */
    private fun FuelCodeActivity.fill(code: String, email: String = "ann@example.com") {
        listOf(R.id.codeInput to code, R.id.firstNameInput to "Ann", R.id.lastNameInput to "Lee", R.id.emailInput to email)
            .forEach { (id, text) -> findViewById<TextInputEditText>(id).setText(text) }
    }

    /** Submits the form to the stand-in and waits for the dialog or field error the answer brings. */
    private fun submit(activity: FuelCodeActivity, code: String): AlertDialog? {
        // Started with port 0, so the real address has to be read back through baseUrl() on the
        // next line.
        val server = StandInServer.start(0)
        // Set before the click so the request the form sends goes to this server.
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, server.baseUrl())
        try {
            activity.fill(code)
            activity.findViewById<Button>(R.id.submitButton).performClick()
            // Waits up to 100 rounds of idle plus 50 ms, roughly five seconds, because the reply
            // does not exist at the moment of the click and has to be idled onto the main thread.
            for (i in 0 until 100) {
                idle()
                val dialog = ShadowDialog.getLatestDialog()
                // Stops at the first outcome seen: an AlertDialog for an accepted code, or an
                // error on the code field for a rejected one.
                if (dialog is AlertDialog || activity.findViewById<TextInputEditText>(R.id.codeInput).error != null) break
                Thread.sleep(50)
            }
            // Null when no AlertDialog was shown, as in the rejected case. Callers either force
            // the result with !! or ignore it.
            return ShadowDialog.getLatestDialog() as? AlertDialog
        } finally {
            // In finally so a timeout or a thrown exception still stops the server. The base URL
            // property is left pointing at it.
            server.stop()
        }
    }

    @Test
    fun fuelCodeFormValidatesAndRegistersTheCode() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the inputs are touched.
        val activity = Robolectric.buildActivity(FuelCodeActivity::class.java).setup().get()
        val submit = activity.findViewById<Button>(R.id.submitButton)
        // With "ROA" the button stays disabled, and with "ROAD100" plus a malformed email it stays
        // disabled too. Only the full code with a well-formed email enables it.
        activity.fill("ROA")
        assertFalse(submit.isEnabled)
        activity.fill("ROAD100", email = "not-an-email")
        assertFalse(submit.isEnabled)
        activity.fill("ROAD100")
        assertTrue(submit.isEnabled)

        // An accepted submit stores the code and first name, locks the code field and relabels the
        // button as reset. All of this is checked before the dialog is dismissed.
        val dialog = submit(activity, "ROAD100")!!
        assertEquals("ROAD100", prefs.getString("DiscountProgram", null))
        assertEquals("Ann", prefs.getString("DiscountFirst", null))
        assertFalse(activity.findViewById<TextInputEditText>(R.id.codeInput).isEnabled)
        assertEquals(activity.getString(R.string.resetLabel), submit.text.toString())
        // The positive button finishes the activity. The idle lets the work from that click run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectedCodeMarksTheCodeField() {
        val activity = Robolectric.buildActivity(FuelCodeActivity::class.java).setup().get()
        // The return value is ignored because a rejected code brings a field error, not a dialog.
        submit(activity, "NOPE42")
        assertEquals("A Valid Fuel Code is Required.", activity.findViewById<TextInputEditText>(R.id.codeInput).error)
        // Nothing is stored for a rejected code.
        assertNull(prefs.getString("DiscountProgram", null))
    }

    @Test
    fun resetClearsTheStoredCode() {
        // commit() writes synchronously, so the values are in place before the activity reads them
        // during setup.
        prefs.edit().putString("DiscountProgram", "BLUE25").putString("DiscountFirst", "Ann").commit()
        val activity = Robolectric.buildActivity(FuelCodeActivity::class.java).setup().get()
        val code = activity.findViewById<TextInputEditText>(R.id.codeInput)
        // A stored code is shown in the field and locks it, the same state an accepted submit
        // leaves behind.
        assertEquals("BLUE25", code.text.toString())
        assertFalse(code.isEnabled)

        // The reset link opens a confirmation dialog. Its positive button removes both keys,
        // empties and unlocks the field, and sets the status text back to not registered.
        activity.findViewById<TextView>(R.id.resetCodeText).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(prefs.getString("DiscountProgram", null))
        assertNull(prefs.getString("DiscountFirst", null))
        assertTrue(code.isEnabled)
        assertEquals("", code.text.toString())
        assertEquals(activity.getString(R.string.statusNotRegistered), activity.findViewById<TextView>(R.id.statusText).text.toString())
    }

    @Test
    fun onboardingGetStartedOnTheLastPageStoresTheCount() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        // Three pages, and the first page's title comes from activity.pages at start.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(activity.pages[0], activity.findViewById<TextView>(R.id.title_text).text.toString())

        // On the first page Get Started stores nothing, so the count is only written from the last
        // page.
        activity.findViewById<Button>(R.id.get_started_button).performClick()
        assertFalse(prefs.contains("CountForOnboardDisplays"))

        // Jumps to the last page, index 2, without animation. The idle lets the page change update
        // the title.
        pager.setCurrentItem(2, false)
        idle()
        assertEquals(activity.pages[2], activity.findViewById<TextView>(R.id.title_text).text.toString())
        activity.findViewById<Button>(R.id.get_started_button).performClick()
        // Only the tap on the last page writes CountForOnboardDisplays, here as 4, and finishes
        // the activity.
        assertEquals(4, prefs.getInt("CountForOnboardDisplays", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onboardingSkipLeavesWithoutStoring() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Skip finishes the activity without writing the count, unlike Get Started on the last
        // page.
        activity.findViewById<android.view.View>(R.id.skip_image).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(prefs.contains("CountForOnboardDisplays"))
    }

    @Test
    fun offerDetailsShowsItsLayoutInAHost() {
        // A bare AppCompatActivity hosts the fragment, so the check covers only the fragment's own
        // layout.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so the fragment's view is attached for the next
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, OfferDetailsFragment()).commitNow()
        val view = host.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(view is ConstraintLayout)
        assertNotNull(view.findViewById(R.id.offer_card))
        assertNotNull(view.findViewById(R.id.offer_footer))
    }

    @Test
    fun composeMainComposesMainScreen() {
        val activity = Robolectric.buildActivity(ComposeMainActivity::class.java).setup().get()
        idle()
        // The cast relies on the first child of the content frame being the ComposeView.
        val compose = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView
        // Collects text depth first, a node's own text before its children's, so the list order
        // follows the semantics tree.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        // The semantics tree is reached through the ComposeView's inner root view, which
        // implements ViewRootForTest.
        val root = (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // The whole screen carries exactly one text, the app name.
        assertEquals(listOf(activity.getString(R.string.app_name)), texts(root))
    }
}
