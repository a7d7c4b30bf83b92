// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves: asks
// Android for the permissions through the activity's result registry.
package com.tbruyelle.rxpermissions2

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import io.reactivex.Observable

class RxPermissions(private val activity: ComponentActivity) {

    /** Emits whether all the permissions were granted, then completes. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val launcher = activity.activityResultRegistry.register("rxpermissions",
            ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            emitter.onNext(granted.isNotEmpty() && granted.values.all { it })
            emitter.onComplete()
        }
        emitter.setCancellable { launcher.unregister() }
        // With no permissions, the result here is false, whereas the real request throws
        // IllegalArgumentException.
        launcher.launch(arrayOf(*permissions))
    }
}
