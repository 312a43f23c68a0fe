package app.common;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Factory for the queues that several threads feed and drain.
 */
public final class Queues {

    private Queues() {
    }

    public static <T> Queue<T> newQueue() {
        return new ConcurrentLinkedQueue<>();
    }
}
