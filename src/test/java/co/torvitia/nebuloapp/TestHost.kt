/*
 * Tests start the ApiServer and grant location before launching an activity. They then feed
 * positions with moveTo and block in waitUntil while the main looper is pumped, so background
 * results reach the views.
 */
package co.torvitia.nebuloapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import apiserver.ApiServer
import network.Network
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part in tests: the API stand-in, the device's location and permission, and waiting
 * for the app's background work to reach the main thread.
 */
object TestHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Setting baseUrl rebuilds Network's service, so this must run before the app makes its first
     * request.
     */
    fun startApi(): ApiServer = ApiServer(File("stubs/apiserver/places.csv")).start().also { Network.baseUrl = it.url }

    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    fun location(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /** Gives the device a new location, as its GPS would. */
    fun moveTo(latitude: Double, longitude: Double) =
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location(latitude, longitude))

    fun waitUntil(condition: () -> Boolean) {
        // Fails with "timed out" after ten seconds. The condition is checked before each round, so
        // one that already holds returns at once.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Posted results run only when the main looper is idled here, and the short sleep
            // gives network and Rx threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
