/*
 * Holds items up to a total size and evicts the least recently used ones when that total would go
 * over the maximum. Subclasses set each item's size through getItemSize (default 1) and are told
 * of evictions through entryEvicted.
 */
package app.stream;

import java.util.LinkedHashMap;
import java.util.Map;

public class SizedLruCache<T, Y> {
    /**
     * The true flag orders entries by access, so a get moves the entry to the end of the eviction
     * order.
     */
    private final LinkedHashMap<T, Y> map = new LinkedHashMap<>(100, 0.75F, true);
    private int size = 0;
    private int maxSize;

    public SizedLruCache(int size) {
        maxSize = size;
    }

    public Y get(T key) {
        return map.get(key);
    }

    public int size() {
        return size;
    }

    public Y remove(T key) {
        Y removed = map.remove(key);
        if (removed != null) {
            size -= getItemSize(removed);
        }
        return removed;
    }

    public void evictAll() {
        evict(0);
    }

    public Y put(T key, Y item) {
        // An item as large as the whole cache or larger is never stored; it goes straight to
        // entryEvicted.
        if (getItemSize(item) >= maxSize) {
            entryEvicted(key, item);
            return null;
        }

        final Y result = map.put(key, item);
        if (item != null) {
            size += getItemSize(item);
        }

        // On a replace, the old item's size is subtracted so the total counts only what is stored.
        if (result != null) {
            size -= getItemSize(result);
        }

        trimToSize();
        return result;
    }

    private void trimToSize() {
        evict(maxSize);
    }

    protected void evict(int targetSize) {
        // Example: maxSize 3 and sizes of 1 each; adding a fourth key brings the total to 4, and
        // the least recently used entry is removed to bring it back to 3.
        while (size > targetSize) {
            // The access-ordered map iterates the least recently used entry first.
            Map.Entry<T, Y> toRemove = map.entrySet().iterator().next();
            Y item = toRemove.getValue();
            size -= getItemSize(item);
            T key = toRemove.getKey();
            map.remove(key);
            entryEvicted(key, item);
        }
    }

    protected void entryEvicted(T key, Y item) {
    }

    protected int getItemSize(Y item) {
        return 1;
    }
}
