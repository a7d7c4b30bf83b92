/*
 * Settings screen with a sound switch, a feedback email action and a push-notification switch that
 * is unlocked by an in-app purchase of the product "push". The BillingProcessor is created in
 * onCreate, receives purchase results through onActivityResult, reports back through the
 * IBillingHandler callbacks and is released in onDestroy. Sound and notification choices are
 * stored in preferences. After a purchase, the city MainActivity last loaded is used to register
 * for push.
 */
package co.torvitia.nebuloapp.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ShareCompat
import co.torvitia.nebuloapp.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import app.extensions.AppPreferencesKt.getRegistrationId
import app.extensions.AppPreferencesKt.isNotificationsEnabled
import app.extensions.AppPreferencesKt.isSoundsEnabled
import app.extensions.PushUtilKt.registerPush
import app.extensions.AppPreferencesKt.setNotificationsEnabled
import app.extensions.AppPreferencesKt.setSoundsEnabled
import java.util.Locale

class SettingsActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    private val TAG = "SettingsActivity"

    /**
     * Created in onCreate and released in onDestroy; clicks and billing callbacks use it in
     * between.
     */
    private lateinit var billingProc: BillingProcessor

    private val purchaseProductId: String = "push"

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Builds an HTML body that starts with blank lines for the user's text, followed by the app
     * version, device model, Android version and language. It then offers mail apps through a
     * chooser addressed to feedback_email.
     */
    private fun onFeedbackClick(view: View) {
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName
        val message =
            """
            <br><br><br><br><br><br><br><br><br><br><hr>
            <b>Device Info For Developer:</b><br>
            App Version: $appVersion<br>
            Device Model: ${Build.MANUFACTURER} ${Build.MODEL}<br>
            Android Version: ${Build.VERSION.RELEASE}<br>
            Device Language: ${Locale.getDefault().displayLanguage}<br>
            <hr>
            """

        ShareCompat.IntentBuilder.from(this)
            .setType("text/html")
            .addEmailTo(getString(R.string.feedback_email))
            .setSubject(getString(R.string.feedback))
            .setText(message)
            .setChooserTitle(getString(R.string.send_feedback_email))
            .startChooser()
    }

    /**
     * Turning the switch off only disables notifications. Turning it on resets the switch to off
     * and starts the purchase, so the switch becomes checked only when onProductPurchased confirms
     * the purchase.
     */
    private fun onPurchaseToggle(view: View) {
        if (!findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked) {
            setNotificationsEnabled(this, false)
            return
        }
        if (billingProc.isInitialized()) {
            Log.d(TAG, "Purchasing...")
            findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked = false
            billingProc.purchase(this, purchaseProductId)
        } else {
            Log.d(TAG, "Billing not available")
        }
    }

    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        setSoundsEnabled(this, isChecked)
    }

    /**
     * Turns on both the switch and the preference, then registers for push only if MainActivity
     * has loaded a city. The saved Firebase token must exist here, since the !! throws on null.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Log.d(TAG, "Purchased!")

        findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked = true
        setNotificationsEnabled(this, true)

        if (MainActivity.getNearbyData() != null) {
            registerPush(
                this, isNotificationsEnabled(this), getRegistrationId(this)!!,
                MainActivity.getNearbyData()!!
            )
        }
    }

    /**
     * Checks the switch only when the preference is on and the product is recorded as purchased;
     * otherwise the switch keeps the value set in onCreate.
     */
    override fun onPurchaseHistoryRestored() {
        if (isNotificationsEnabled(this)) {
            if (billingProc.isPurchased(purchaseProductId)) {
                findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked = true
            }
        }
    }

    /**
     * Every exit, including the back button, plays the settings_out slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay_still, R.anim.settings_out)
    }

    /**
     * Any billing error leaves the purchase switch off.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Log.d(TAG, "Error billing: $errorCode", error)
        findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked = false
    }

    override fun onBillingInitialized() {
        Log.d(TAG, "Billing initialised")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<TextView>(R.id.titleText).letterSpacing = 0.06F
        }

        // Passing this activity as the handler routes every billing callback here.
        billingProc = BillingProcessor(this, null, this)

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            view -> onBackClick(view)
        }

        findViewById<ImageView>(R.id.feedbackButton).setOnClickListener {
            view -> onFeedbackClick(view)
        }

        // Switches are set from preferences before their listeners are attached, so these initial
        // values do not trigger the handlers.
        findViewById<SwitchCompat>(R.id.purchaseSwitch).isChecked = isNotificationsEnabled(this)
        findViewById<SwitchCompat>(R.id.soundsSwitch).isChecked = isSoundsEnabled(this)

        findViewById<SwitchCompat>(R.id.purchaseSwitch).setOnClickListener {
            view -> onPurchaseToggle(view)
        }

        findViewById<SwitchCompat>(R.id.soundsSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            onSwitchChanged(buttonView, isChecked)
        }

        // Without the in-app billing service, the purchase switch is disabled.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            findViewById<SwitchCompat>(R.id.purchaseSwitch).isEnabled = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // billingProc handles results from the purchase flow first; any other result falls back to
        // the default handling.
        if (!billingProc.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        billingProc.release()
        super.onDestroy()
    }
}
