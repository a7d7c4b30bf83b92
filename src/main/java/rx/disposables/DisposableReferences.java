/*
 * Lock-free helpers for an AtomicReference holding at most one Disposable, where null means empty
 * and the shared DISPOSED marker means terminated for good. Once dispose has stored the marker,
 * replace and update never overwrite it. They dispose whatever they were handed instead of keeping
 * it.
 */
package rx.disposables;

import java.util.concurrent.atomic.AtomicReference;

import reactive.Disposable;

/**
 * Operations on a reference that holds a Disposable; the DISPOSED marker in it means disposed.
 */
public final class DisposableReferences {
    /**
     * Compared only by identity; disposing the marker itself does nothing.
     */
    static final Disposable DISPOSED = () -> { };

    private DisposableReferences() {
    }

    public static boolean isDisposed(Disposable disposable) {
        return disposable == DISPOSED;
    }

    /**
     * Sets the new disposable without disposing the old one; once disposed, the new one is
     * disposed instead and false is returned.
     */
    public static boolean replace(AtomicReference<Disposable> reference, Disposable disposable) {
        return set(reference, disposable, false);
    }

    /**
     * Like replace, but disposes the old disposable.
     */
    public static boolean update(AtomicReference<Disposable> reference, Disposable disposable) {
        return set(reference, disposable, true);
    }

    private static boolean set(AtomicReference<Disposable> reference, Disposable disposable, boolean disposeOld) {
        // A failed compareAndSet means another thread changed the reference between get and set,
        // so the loop reads it again. If that change was dispose, the next pass sees DISPOSED and
        // disposes the incoming disposable.
        while (true) {
            Disposable current = reference.get();
            if (current == DISPOSED) {
                if (disposable != null) {
                    disposable.dispose();
                }
                return false;
            }
            if (reference.compareAndSet(current, disposable)) {
                if (disposeOld && current != null) {
                    current.dispose();
                }
                return true;
            }
        }
    }

    /**
     * Disposes the held disposable once and leaves the marker; false when already disposed.
     */
    public static boolean dispose(AtomicReference<Disposable> reference) {
        // getAndSet lets only the first caller see a value other than the marker, so the held
        // disposable is disposed once even when calls race.
        Disposable current = reference.getAndSet(DISPOSED);
        if (current == DISPOSED) {
            return false;
        }
        if (current != null) {
            current.dispose();
        }
        return true;
    }
}
