/*
 * Registers a disposable with an AutoDisposable by calling its add; a null for either argument
 * fails the not-null checks before add runs.
 */
package app.extensions;

import co.torvitia.nebuloapp.util.AutoDisposable;

import io.reactivex.disposables.Disposable;

import kotlin.jvm.internal.Intrinsics;

public abstract class AutoDisposableKt {
    public static final void disposeWith(Disposable disposable, AutoDisposable autoDisposable) {
        Intrinsics.checkNotNullParameter(disposable, "<this>");
        Intrinsics.checkNotNullParameter(autoDisposable, "autoDisposable");
        autoDisposable.add(disposable);
    }
}
