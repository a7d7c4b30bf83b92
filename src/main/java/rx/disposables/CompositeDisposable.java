/*
 * Holds a set of disposables and disposes all of them together. The volatile disposed flag is
 * checked once without locking for a fast path and again inside synchronized(this), so add and
 * remove cannot race with dispose. Once disposed the container stays disposed and rejects new
 * members.
 */
package rx.disposables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import reactive.Disposable;

public final class CompositeDisposable implements Disposable, DisposableContainer {
    /**
     * Created lazily on the first add and set to null by dispose, so a container that was never
     * used allocates no list.
     */
    List disposables;
    volatile boolean disposed;

    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "d is null");
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    List list = this.disposables;
                    if (list == null) {
                        list = new LinkedList();
                        this.disposables = list;
                    }
                    list.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed: the newcomer is disposed
        // immediately and false tells the caller it was not kept.
        disposable.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "Disposable item is null");
        if (this.disposed) {
            return false;
        }
        synchronized (this) {
            if (this.disposed) {
                return false;
            }
            List list = this.disposables;
            if (list != null) {
                // Only removes; the item is not disposed, so the caller still owns it.
                if (!list.remove(disposable)) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean delete(Disposable disposable) {
        // Disposes only an item that was actually removed, so an item that is not a member, or a
        // call after dispose, leaves the item untouched.
        if (!remove(disposable)) {
            return false;
        }
        disposable.dispose();
        return true;
    }

    /**
     * Every item is disposed even if some throw. Fatal errors propagate at once, one error is
     * rethrown via wrapOrThrow, and several are thrown together as CompositeException.
     */
    void disposeAll(List list) {
        if (list != null) {
            List<Throwable> list2 = null;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    ((Disposable) it.next()).dispose();
                } catch (Throwable error) {
                    // Fatal errors are rethrown at once and stop the loop, so later items are not
                    // disposed in that case.
                    Exceptions.throwIfFatal(error);
                    if (list2 == null) {
                        list2 = new ArrayList<>();
                    }
                    list2.add(error);
                }
            }
            if (list2 != null) {
                if (list2.size() == 1) {
                    throw ExceptionHelper.wrapOrThrow(list2.get(0));
                }
                throw new CompositeException(list2);
            }
        }
    }

    @Override
    public void dispose() {
        List list;
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    this.disposed = true;
                    // The list is detached under the lock but disposed after the synchronized
                    // block ends, so item dispose code never runs while this monitor is held.
                    list = this.disposables;
                    this.disposables = null;
                } else {
                    return;
                }
            }
            disposeAll(list);
        }
    }
}
