// Stand-in for RxLocation (com.patloew.rxlocation), whose locations come from Google Play
// services, absent here: it answers the calls this app makes from Android's LocationManager.
package com.patloew.rxlocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import io.reactivex.Maybe
import io.reactivex.Observable

class RxLocation(private val context: Context) {
    fun location() = FusedLocation(context)
}

class FusedLocation internal constructor(private val context: Context) {

    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last known location, or empty when there is none. */
    fun lastLocation(): Maybe<Location> = Maybe.fromCallable {
        checkPermission()
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }

    /** Each new location until the request's number of updates, while subscribed. */
    fun updates(request: LocationRequest): Observable<Location> = Observable.create<Location> { emitter ->
        checkPermission()
        val listener = LocationListener { emitter.onNext(it) }
        // Only the GPS provider is asked, with no minimum distance, and the request's priority and
        // fastest interval are ignored, whereas the real library uses Play services' fused
        // provider.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0F,
            listener, Looper.getMainLooper())
        emitter.setCancellable { manager.removeUpdates(listener) }
    }.take(request.maxUpdates.toLong())

    private fun checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Location permission not granted")
        }
    }
}
