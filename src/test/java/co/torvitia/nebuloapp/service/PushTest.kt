/*
 * Robolectric tests for push handling. FirebaseListenerService is created with setupService and
 * its callbacks are called directly, while registerPush is checked against the token entries that
 * api records. api starts with each test, and stop() closes it afterwards.
 */
package co.torvitia.nebuloapp.service

import android.app.NotificationManager
import android.os.Bundle
import app.extensions.AppPreferencesKt.getRegistrationId
import app.extensions.PushUtilKt.registerPush
import co.torvitia.nebuloapp.TestHost
import co.torvitia.nebuloapp.TestHost.context
import co.torvitia.nebuloapp.activity.MainActivity
import co.torvitia.nebuloapp.model.NearbyData
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val api = TestHost.startApi()
    private val krakow = NearbyData(2, "Krakow", 3, 128, 2)

    @After
    fun stop() = api.stop()

    @Test
    fun newTokenBecomesTheRegistrationId() {
        Robolectric.setupService(FirebaseListenerService::class.java).onNewToken("fresh-token")
        assertEquals("fresh-token", getRegistrationId(context))
    }

    @Test
    fun messageBecomesANotificationThatOpensTheMainScreen() {
        val service = Robolectric.setupService(FirebaseListenerService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "Smog alert") }))

        // single() also fails if more than one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent that the notification's PendingIntent would start when tapped.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("Smog alert", opens.getStringExtra(FirebaseListenerService.getExtraKey()))
    }

    @Test
    fun registerPushSendsTheCityOnlyWhenPushIsOn() {
        registerPush(context, true, "on-token", krakow)
        registerPush(context, false, "off-token", krakow)
        // Both registrations complete asynchronously, so the test waits until both tokens have
        // entries.
        TestHost.waitUntil { api.registrations.size == 2 }
        assertEquals(2, api.registrations["on-token"])
        assertEquals(-1, api.registrations["off-token"])

        registerPush(context, true, "off-token", krakow)
        // The map already holds off-token, so its size cannot show when this re-registration ends;
        // the test waits for the updated log line instead.
        TestHost.waitUntil { ShadowLog.getLogsForTag("PushUtil").any { it.msg == "Push registration: updated" } }
        assertEquals(2, api.registrations["off-token"])
    }
}
