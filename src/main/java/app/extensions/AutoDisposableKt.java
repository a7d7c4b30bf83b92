package app.extensions;

import co.torvitia.nebuloapp.util.AutoDisposable;

import io.reactivex.disposables.Disposable;

import checks.NullChecks;

public abstract class AutoDisposableKt {
    /**
     * The receiver disposable is handed to autoDisposable's add; neither may be null.
     */
    public static final void disposeWith(Disposable disposable, AutoDisposable autoDisposable) {
        NullChecks.checkParameterNotNull(disposable, "<this>");
        NullChecks.checkParameterNotNull(autoDisposable, "autoDisposable");
        autoDisposable.add(disposable);
    }
}
