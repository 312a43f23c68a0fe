package app.util;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The queue of one key's items in a {@link KeyedPriorityQueue}. It refuses an item equal to one it
 * already holds.
 */
class PriorityBucket<T> extends PriorityQueue<T> {

    PriorityBucket(int capacity, Comparator<T> comparator) {
        super(capacity, comparator);
    }

    @Override
    public boolean offer(T item) {
        return !contains(item) && super.offer(item);
    }
}
