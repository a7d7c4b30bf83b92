/*
 * Collects RxJava subscriptions in one CompositeDisposable and disposes them all when the bound
 * lifecycle reaches ON_DESTROY. bindTo must be called, or nothing is ever disposed.
 */
package co.torvitia.nebuloapp.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Holds subscriptions for a lifecycle and disposes them all when it is destroyed.
 */
class AutoDisposable : LifecycleEventObserver {

    private val disposables = CompositeDisposable()

    fun bindTo(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Once disposed, the CompositeDisposable disposes anything added to it later right
            // away.
            disposables.dispose()
        }
    }
}
