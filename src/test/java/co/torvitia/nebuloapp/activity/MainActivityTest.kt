/*
 * Drives MainActivity under Robolectric against a fresh ApiServer per test, which @After stops.
 * launch records every MediaPlayer created, so played() lists the sound resources actually
 * started. loadedAt grants location, launches, moves the device and waits for the list. The tests
 * cover the first load with sound and push registration, the permission dialog, refresh, failed
 * and timed-out loads, sharing, settings, and a message opened from a notification.
 */
package co.torvitia.nebuloapp.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.extensions.AppPreferencesKt.setSoundsEnabled
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.TestHost
import co.torvitia.nebuloapp.service.FirebaseListenerService
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import network.Network
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and startApi
     * points Network at it.
     */
    private val api = TestHost.startApi()
    private val sounds = mutableListOf<ShadowMediaPlayer>()

    @After
    fun stop() = api.stop()

    private fun launch(intent: Intent? = null): MainActivity {
        // Every sound source gets a default MediaInfo, so the shadow can create and start players
        // for the raw resources.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, player -> sounds += player }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Counts only players that reached STARTED, in the order they were created.
     */
    private fun played() = sounds.filter { it.state == ShadowMediaPlayer.State.STARTED }.map { it.sourceResId }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun loadedAt(latitude: Double, longitude: Double): MainActivity {
        TestHost.grantLocation()
        val activity = launch()
        TestHost.moveTo(latitude, longitude)
        TestHost.waitUntil { activity.list().adapter != null }
        return activity
    }

    @Test
    fun resumeLocatesLoadsShowsAndRegistersPush() {
        setSoundsEnabled(TestHost.context, true)
        val activity = loadedAt(28.6, 77.2)

        val adapter = activity.list().adapter!!
        // The ids follow the server's nearest-first order for this position, and the nearest, 10,
        // is also what getNearbyData holds.
        assertEquals(listOf(10L, 11L, 12L, 13L, 1L), (0 until adapter.itemCount).map { adapter.getItemId(it) })
        assertTrue(adapter.hasStableIds())
        assertEquals("The air is hazardous today.", activity.findViewById<TextView>(R.id.weatherText).text)
        // advisory code 5 is hazardous too
        assertEquals(R.drawable.cloud_hazardous,
            shadowOf(activity.findViewById<ImageView>(R.id.cloudImage).drawable).createdFromResId)
        assertEquals(View.VISIBLE, activity.visibility(R.id.infoCard))
        assertEquals(View.VISIBLE, activity.visibility(R.id.refreshButton))
        // Sounds are on, so the finished load plays exactly one chime.
        assertEquals(listOf(R.raw.chime), played())
        assertEquals(10, MainActivity.getNearbyData()!!.id)
        // The token comes from the Firebase Messaging task, and registration runs in the
        // background, hence the wait.
        val token = FirebaseMessaging.getInstance().token.result
        TestHost.waitUntil { api.registrations.containsKey(token) }
        // -1 marks push as off in the payload; notifications were never enabled in this test.
        assertEquals(-1, api.registrations[token])
    }

    @Test
    fun withoutPermissionTheDialogAsksForItAndLocatesAgain() {
        val activity = launch()
        // Without permission the status stays on locating, and a dialog explains the request.
        assertEquals(TestHost.context.getString(R.string.status_locating),
            activity.findViewById<TextView>(R.id.statusText).text)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The result is delivered by calling onRequestPermissionsResult directly, and the grant is
        // also set on the shadow so later permission checks agree with it.
        TestHost.grantLocation()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestHost.moveTo(50.0, 19.9)
        TestHost.waitUntil { activity.list().adapter != null }
        assertEquals(2L, activity.list().adapter!!.getItemId(0))
    }

    @Test
    fun refreshLocatesAgainAndALoadErrorBringsTheButtonBack() {
        val activity = loadedAt(52.2, 21.0)
        activity.findViewById<View>(R.id.refreshButton).performClick()
        // While a refresh runs, the button is hidden and the progress bar is shown.
        assertEquals(View.INVISIBLE, activity.visibility(R.id.refreshButton))
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        TestHost.moveTo(51.5, -0.1)
        TestHost.waitUntil { activity.list().adapter!!.getItemId(0) == 8L }
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))

        // With the server stopped, the next load fails; the button comes back, the progress bar
        // hides, and the list keeps the earlier cities.
        api.stop()
        activity.findViewById<View>(R.id.refreshButton).performClick()
        TestHost.moveTo(52.2, 21.0)
        TestHost.waitUntil { activity.visibility(R.id.refreshButton) == View.VISIBLE }
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))
        assertEquals(8L, activity.list().adapter!!.getItemId(0))
    }

    @Test
    fun aDeniedPermissionIsNotAskedForAgainAtOnce() {
        val activity = launch()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // Idling runs anything the denial scheduled; still only one dialog means it was not shown
        // a second time.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aLoadThatTimesOutBringsTheButtonBack() {
        val clock = TestScheduler()
        // Computation-scheduled timing, which RxJava's timeout uses by default, now follows this
        // virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val ticker = Executors.newSingleThreadScheduledExecutor()
        try {
            val activity = loadedAt(52.2, 21.0)
            // A loopback socket that never accepts: the connection waits in its backlog and no
            // response ever comes, so the request hangs until it times out.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
                Network.baseUrl = "http://localhost:${silent.localPort}/"
                activity.findViewById<View>(R.id.refreshButton).performClick()
                TestHost.moveTo(51.5, -0.1)
                // Ten seconds pass on the timeout's clock, off the main thread, as they would
                ticker.scheduleAtFixedRate({ clock.advanceTimeBy(1, TimeUnit.SECONDS) }, 0, 10, TimeUnit.MILLISECONDS)
                // Each 10 ms of real time moves the virtual clock one second, and the wait ends
                // once the failed load hides the progress bar.
                TestHost.waitUntil { activity.visibility(R.id.progressBar) == View.GONE }
            }
            assertEquals(View.VISIBLE, activity.visibility(R.id.refreshButton))
        } finally {
            // Stopping the ticker and resetting RxJavaPlugins gives later tests real schedulers
            // again.
            ticker.shutdownNow()
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun shareOffersThePngThroughTheFileProvider() {
        val activity = loadedAt(52.2, 21.0)
        activity.findViewById<View>(R.id.shareButton).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI from the file provider for images/image.png, backed by the
        // cache file checked below, which must be non-empty.
        assertEquals("content://co.example.nebuloapp.fileprovider/images/image.png", uri.toString())
        assertTrue(File(activity.cacheDir, "images/image.png").length() > 0)
    }

    @Test
    fun settingsButtonOpensSettingsWithItsSound() {
        setSoundsEnabled(TestHost.context, true)
        // No location is granted, so no load finishes here.
        val activity = launch()
        activity.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // glassyping is the only sound started, since without a finished load there is no chime.
        assertEquals(listOf(R.raw.glassyping), played())
    }

    @Test
    fun openedFromANotificationShowsTheMessage() {
        TestHost.grantLocation()
        // The extra key comes from FirebaseListenerService, so this intent matches one built for a
        // tapped push notification.
        launch(Intent(TestHost.context, MainActivity::class.java)
            .putExtra(FirebaseListenerService.getExtraKey(), "Smog alert"))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Smog alert",
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
    }
}
