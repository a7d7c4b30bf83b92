// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers through Play
// services, absent here: it issues a token of its own per install, as a play-services-tasks Task.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("token", it).apply()
            }
            // Here the Task is already complete when it is returned, while the real one may
            // complete later, once the token has been fetched.
            return Tasks.forResult(token)
        }

    companion object {
        /** Firebase finds the app's context itself, as the real one does at start-up. */
        @JvmStatic
        fun getInstance() = FirebaseMessaging(Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context)
    }
}
