package app.util;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The queue of one key's items in a {@link KeyedPriorityQueue}.
 */
class PriorityBucket<T> extends PriorityQueue<T> {

    PriorityBucket(int capacity, Comparator<T> comparator) {
        super(capacity, comparator);
    }
}
