/*
 * Callbacks typed against reactive.Disposable, whose only operation is dispose.
 */
package observers;

import reactive.Disposable;

/**
 * Receives the subscription first, then one terminal event.
 */
public interface MaybeObserver {
    void onSubscribe(Disposable disposable);

    void onComplete();

    void onError(Throwable error);
}
