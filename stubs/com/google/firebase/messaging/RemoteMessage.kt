// Stand-in for Firebase Cloud Messaging's message: its data is the bundle's string values.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    /**
     * Every string value is kept, whatever its key; the real data leaves out reserved keys such as
     * from and collapse_key.
     */
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
