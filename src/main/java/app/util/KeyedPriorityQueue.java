package app.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A priority queue that groups items by a key returned by a
 * KeyExtractor instance passed to its constructor. Peeking returns
 * the head of the current key's group; once that group is gone, the
 * group whose head the comparator ranks first becomes the current one.
 */
public class KeyedPriorityQueue<T, K> {

    private Comparator<T> comparator;
    private KeyExtractor<T, K> keyExtractor;
    private HashMap<K, PriorityBucket<T>> queuesByKey;
    private K currentKey;
    private int capacity;

    public KeyedPriorityQueue(int capacity, Comparator<T> comparator, KeyExtractor<T, K> keyExtractor) {
        this.capacity = capacity;
        this.comparator = comparator;
        this.keyExtractor = keyExtractor;
        this.queuesByKey = new HashMap<>();
    }

    private PriorityBucket<T> createQueue() {
        return new PriorityBucket<>(capacity, comparator);
    }

    private void selectNextKey() {
        this.currentKey = null;
        PriorityBucket<T> bestQueue = null;

        for (Map.Entry<K, PriorityBucket<T>> entry : queuesByKey.entrySet()) {
            K currentKey = entry.getKey();
            PriorityBucket<T> candidateQueue = entry.getValue();
            if (bestQueue == null) {
                this.currentKey = currentKey;
                bestQueue = candidateQueue;

            } else if (comparator.compare(bestQueue.peek(), candidateQueue.peek()) > 0) {
                this.currentKey = currentKey;
                bestQueue = candidateQueue;
            }
        }
    }

    private T peekCurrentQueue() {
        if (currentKey != null && queuesByKey.get(currentKey) != null) {
            // The current queue still exists, might not be empty
            return queuesByKey.get(currentKey).peek();
        } else {
            // The current queue has been removed (i.e. empty)
            return null;
        }
    }

    public boolean add(T e) {
        K key = keyExtractor.extractKey(e);
        if (key == null) {
            throw new NullPointerException();
        }
        if (!queuesByKey.containsKey(key)) {
            queuesByKey.put(key, createQueue());
        }

        return queuesByKey.get(key).add(e);
    }

    public boolean remove(T e) {
        for (Map.Entry<K, PriorityBucket<T>> entry : queuesByKey.entrySet()) {
            K currentKey = entry.getKey();
            PriorityQueue<T> currentQueue = entry.getValue();

            if (currentQueue.contains(e)) {
                boolean removed = currentQueue.remove(e);

                if (removed && currentQueue.isEmpty()) {
                    queuesByKey.remove(currentKey);
                }

                return removed;
            }
        }

        return false;
    }

    public boolean isEmpty() {
        return peek() == null;
    }

    public T peek() {
        T r = peekCurrentQueue();

        if (r == null) {
            selectNextKey();
            r = peekCurrentQueue();
        }

        return r;
    }

    public interface KeyExtractor<T, K> {
        K extractKey(T item);
    }
}
