/*
 * Handles push events from Firebase Messaging. onNewToken stores each new token through
 * saveRegistrationId. onMessageReceived turns a data message's "message" entry into a
 * notification, and tapping it opens MainActivity with that text under the key returned by
 * getExtraKey. MainActivity shows that text when it is opened this way.
 */
package co.torvitia.nebuloapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.extensions.AppPreferencesKt.saveRegistrationId
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.activity.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Push: a new token becomes the saved registration id, and a message becomes a notification
 * whose tap opens the main screen with the message under getExtraKey().
 */
class FirebaseListenerService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        saveRegistrationId(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message without a "message" data entry is dropped, and no notification is posted.
        val text = message.data["message"] ?: return
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_KEY, text)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the latest message's text.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = getSystemService(NotificationManager::class.java)
        // From API 26 on, a notification is shown only on a channel that exists, so the channel is
        // created before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                getString(R.string.label_notification), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The fixed NOTIFICATION_ID makes each new message replace the previous notification
        // rather than add another.
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.cloud_good)
            .setContentTitle(getString(R.string.label_notification))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val EXTRA_KEY = "notification_message"
        private const val CHANNEL_ID = "push"
        private const val NOTIFICATION_ID = 1

        fun getExtraKey() = EXTRA_KEY
    }
}
