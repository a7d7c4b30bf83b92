/*
 * Holds one inner Disposable in an atomic reference and passes every operation to
 * DisposableReferences. replace and update return whatever DisposableReferences returns.
 */
package rx.disposables;

import java.util.concurrent.atomic.AtomicReference;

import reactive.Disposable;

public final class ReplaceableDisposable extends AtomicReference<Disposable> implements Disposable {
    public boolean isDisposed() {
        return DisposableReferences.isDisposed(get());
    }

    public boolean replace(Disposable disposable) {
        return DisposableReferences.replace(this, disposable);
    }

    public boolean update(Disposable disposable) {
        return DisposableReferences.update(this, disposable);
    }

    @Override
    public void dispose() {
        DisposableReferences.dispose(this);
    }
}
