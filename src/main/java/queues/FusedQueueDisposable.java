/*
 * A consumer drains it with poll and cancels it with the dispose it inherits.
 */
package queues;

import reactive.Disposable;

/**
 * A queue that is also a disposable, and negotiates a fusion mode with its consumer.
 */
public interface FusedQueueDisposable extends Disposable {
    int requestFusion(int mode);

    boolean offer(Object value);

    Object poll();

    boolean isEmpty();

    void clear();
}
