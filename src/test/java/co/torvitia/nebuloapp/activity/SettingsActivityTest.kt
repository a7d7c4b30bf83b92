/*
 * Robolectric tests that drive SettingsActivity through its buttons and switches and check what
 * follows: the finish and exit animation, the chooser intent, the preferences read back through
 * the AppPreferences helpers, and the token entries that api records. api starts in the field
 * initializer, and stop() shuts it down after every test. Each test builds a fresh activity
 * through launch().
 */
package co.torvitia.nebuloapp.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.extensions.AppPreferencesKt.isNotificationsEnabled
import app.extensions.AppPreferencesKt.isSoundsEnabled
import app.extensions.AppPreferencesKt.saveRegistrationId
import app.extensions.AppPreferencesKt.setNotificationsEnabled
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.TestHost
import com.anjlab.android.iab.v3.Constants
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val api = TestHost.startApi()

    @After
    fun stop() = api.stop()

    /**
     * setup() runs create, start and resume, so the views exist and their click handlers are set
     * before a test touches them; each call builds a new activity.
     */
    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.switch(id: Int) = findViewById<CompoundButton>(id)

    @Test
    fun backFinishesWithTheSlideOut() {
        val activity = launch()
        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
        // The shadow keeps the exit animation last passed to overridePendingTransition, so
        // finishing has to apply settings_out for this to hold.
        assertEquals(R.anim.settings_out, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }

    @Test
    fun feedbackOpensTheEmailChooser() {
        val activity = launch()
        activity.findViewById<View>(R.id.feedbackButton).performClick()
        // nextStartedActivity returns the earliest started intent not yet read; the email intent
        // sits inside the chooser under EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf(activity.getString(R.string.feedback_email)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("App Version: 1.0"))
    }

    @Test
    fun soundsSwitchSavesTheSetting() {
        val activity = launch()
        activity.switch(R.id.soundsSwitch).performClick()
        assertTrue(isSoundsEnabled(activity))
        activity.switch(R.id.soundsSwitch).performClick()
        assertFalse(isSoundsEnabled(activity))
    }

    @Test
    fun pushSwitchIsOffWhileBillingCannotBuy() {
        // Set before launch because the switch must show it checked when the activity is created;
        // even so, neither click below may leave the preference on.
        setNotificationsEnabled(TestHost.context, true)
        val activity = launch()
        val push = activity.switch(R.id.purchaseSwitch)
        assertTrue(push.isChecked)
        assertFalse(push.isEnabled)
        push.performClick()
        assertFalse(isNotificationsEnabled(activity))
        push.performClick()
        assertFalse(isNotificationsEnabled(activity))
    }

    @Test
    fun purchaseTurnsNotificationsOnAndRegistersPush() {
        TestHost.grantLocation()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.moveTo(50.1, 14.4)
        TestHost.waitUntil { main.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        saveRegistrationId(TestHost.context, "device-token")
        val activity = launch()

        // The billing library's purchase callback is called directly, with null purchase details.
        activity.onProductPurchased("push", null)
        assertTrue(activity.switch(R.id.purchaseSwitch).isChecked)
        assertTrue(isNotificationsEnabled(activity))
        // The registration reaches api asynchronously, so the test polls until the token's entry
        // holds the expected value.
        TestHost.waitUntil { api.registrations["device-token"] == 6 }
    }

    @Test
    fun billingErrorFromAnActivityResultTurnsTheSwitchOff() {
        val activity = launch()
        // Checked first so that the failed purchase has something to turn off.
        activity.switch(R.id.purchaseSwitch).isChecked = true
        // 32459 is the library's own (private) request code for the purchase flow
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_CANCELED,
            Intent().putExtra(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_USER_CANCELED))
        assertFalse(activity.switch(R.id.purchaseSwitch).isChecked)
    }
}
