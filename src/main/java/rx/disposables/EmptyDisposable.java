/*
 * A stateless disposable that is also an always-empty queue. It stands in where an observer needs
 * a subscription object but nothing can be cancelled or delivered. The helper methods call
 * onSubscribe before the terminal event, the order observers expect.
 */
package rx.disposables;

import observers.MaybeObserver;
import observers.Observer;
import queues.FusedQueueDisposable;

public enum EmptyDisposable implements FusedQueueDisposable {
    INSTANCE,
    NEVER;

    public static void completeMaybe(MaybeObserver observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void completeObserver(Observer observer) {
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    public static void errorObserver(Throwable error, Observer observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(error);
    }

    @Override
    public void clear() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean offer(Object obj) {
        // The queue is always empty, so any attempt to add a value is a misuse and fails.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() {
        return null;
    }

    @Override
    public int requestFusion(int mode) {
        // Keeps only the bit with value 2 from the requested mode: mode 3 returns 2, mode 1
        // returns 0.
        return mode & 2;
    }
}
