/*
 * Contract for a holder of disposables, implemented here by CompositeDisposable.
 */
package rx.disposables;

import reactive.Disposable;

public interface DisposableContainer {
    boolean add(Disposable disposable);

    boolean remove(Disposable disposable);

    boolean delete(Disposable disposable);
}
