package app.core.util;

import java.util.HashMap;

/**
 * Factories for mutable maps.
 */
public final class MapFactory {

    private MapFactory() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> create() {
        return new HashMap<>();
    }
}
