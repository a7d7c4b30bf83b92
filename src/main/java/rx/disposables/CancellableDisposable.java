/*
 * Wraps a Cancellable so that disposing it calls cancel() at most once, even under concurrent
 * dispose calls.
 */
package rx.disposables;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Cancellable;
import io.reactivex.plugins.RxJavaPlugins;
import reactive.Disposable;

public final class CancellableDisposable extends AtomicReference<Cancellable> implements Disposable {
    public CancellableDisposable(Cancellable cancellable) {
        super(cancellable);
    }

    @Override
    public void dispose() {
        // The plain get() check lets repeat calls skip the atomic write; getAndSet(null) then
        // makes sure only one caller receives the cancellable and runs it.
        if (get() != null) {
            Cancellable cancellable = getAndSet(null);
            if (cancellable != null) {
                try {
                    cancellable.cancel();
                } catch (Exception e) {
                    // Fatal errors are rethrown; others go to RxJavaPlugins, not to the caller.
                    Exceptions.throwIfFatal(e);
                    RxJavaPlugins.onError(e);
                }
            }
        }
    }
}
