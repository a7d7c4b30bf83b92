/*
 * A single-method interface, so lambdas such as DisposableReferences.DISPOSED implement it.
 */
package reactive;

/**
 * A resource that can be released; rx.disposables builds on it.
 */
public interface Disposable {
    void dispose();
}
