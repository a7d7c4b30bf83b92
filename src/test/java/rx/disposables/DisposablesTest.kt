/*
 * Unit tests for the rx.disposables classes, each driven with Counting disposables that count
 * their dispose() calls and can throw a set error. The tests pin down how CompositeDisposable,
 * ReplaceableDisposable and CancellableDisposable act before and after their own disposal, how
 * errors from disposing are passed on, and what EmptyDisposable sends to observers. reset() clears
 * RxJavaPlugins after each test, so an error handler set in one test cannot reach the next.
 */
package rx.disposables

import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins
import observers.Observer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import reactive.Disposable

class DisposablesTest {

    /**
     * dispose() counts first and then throws the given error, so a test can see that a failing
     * item was still reached.
     */
    private class Counting(private val error: RuntimeException? = null) : Disposable {
        var disposed = 0
        override fun dispose() {
            disposed++
            error?.let { throw it }
        }
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun compositeAddsRemovesDeletesAndDisposesAll() {
        val composite = CompositeDisposable()
        val (kept, removed, deleted) = List(3) { Counting() }
        listOf(kept, removed, deleted).forEach { assertTrue(composite.add(it)) }
        assertTrue(composite.remove(removed))
        assertFalse(composite.remove(removed))
        assertTrue(composite.delete(deleted))
        // remove drops an item without disposing it, while delete drops the item and disposes it.
        assertEquals(listOf(0, 0, 1), listOf(kept, removed, deleted).map { it.disposed })

        composite.dispose()
        // A second dispose must not reach the items again, so kept stays at one.
        composite.dispose()
        assertEquals(1, kept.disposed)
        val late = Counting()
        // Once the composite is disposed, add refuses the item and disposes it at once.
        assertFalse(composite.add(late))
        assertEquals(1, late.disposed)
        assertFalse(composite.delete(kept))
    }

    @Test
    fun compositeDisposesEveryItemThenThrowsTheirErrors() {
        val one = CompositeDisposable()
        val failure = IllegalStateException("one")
        val after = Counting()
        one.add(Counting(failure))
        one.add(after)
        try {
            // A single failure is rethrown as the same exception, and only after the items behind
            // it have been disposed too.
            one.dispose()
            fail()
        } catch (e: IllegalStateException) {
            assertSame(failure, e)
        }
        assertEquals(1, after.disposed)

        val two = CompositeDisposable()
        two.add(Counting(IllegalStateException("a")))
        two.add(Counting(IllegalArgumentException("b")))
        try {
            // Two failures come wrapped together in a CompositeException.
            two.dispose()
            fail()
        } catch (e: CompositeException) {
            assertEquals(2, e.exceptions.size)
        }
    }

    @Test
    fun cancellableCancelsOnceAndSendsErrorsToThePlugins() {
        var cancels = 0
        val once = CancellableDisposable { cancels++ }
        once.dispose()
        once.dispose()
        assertEquals(1, cancels)

        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }
        val failure = IllegalStateException("cancel")
        // An error from the cancel action goes to the plugins' error handler, not to the caller of
        // dispose.
        CancellableDisposable { throw failure }.dispose()
        assertSame(failure, errors.single())
    }

    @Test
    fun emptySubscribesBeforeTheTerminalEventAndIsAnEmptyQueue() {
        val events = mutableListOf<Any>()
        val observer = object : Observer, observers.MaybeObserver {
            override fun onSubscribe(disposable: Disposable) { events += disposable }
            override fun onComplete() { events += "complete" }
            override fun onError(error: Throwable) { events += error }
        }
        val error = Exception("e")
        EmptyDisposable.completeMaybe(observer)
        EmptyDisposable.completeObserver(observer)
        EmptyDisposable.errorObserver(error, observer)
        val empty = EmptyDisposable.INSTANCE
        // Each helper hands the observer INSTANCE through onSubscribe before it sends the terminal
        // event.
        assertEquals(listOf(empty, "complete", empty, "complete", empty, error), events)

        assertTrue(empty.isEmpty)
        assertNull(empty.poll())
        assertEquals(2, empty.requestFusion(3))
        assertEquals(0, empty.requestFusion(1))
        try {
            empty.offer("x")
            fail()
        } catch (expected: UnsupportedOperationException) {
        }
    }

    @Test
    fun replaceableReplacesUpdatesAndDisposesOnce() {
        val replaceable = ReplaceableDisposable()
        val (first, second, third, late) = List(4) { Counting() }
        assertTrue(replaceable.replace(first))
        // replace swaps in the new item without disposing the one it drops, whereas update
        // disposes it; after disposal, update refuses the item and disposes it.
        assertTrue(replaceable.replace(second))
        assertEquals(0, first.disposed)
        assertTrue(replaceable.update(third))
        assertEquals(1, second.disposed)

        assertFalse(replaceable.isDisposed)
        replaceable.dispose()
        replaceable.dispose()
        assertTrue(replaceable.isDisposed)
        assertEquals(1, third.disposed)
        assertFalse(replaceable.update(late))
        assertEquals(1, late.disposed)
    }
}
