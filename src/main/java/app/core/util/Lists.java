package app.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Factories for mutable lists.
 */
public final class Lists {

    private Lists() {
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        ArrayList<T> list = new ArrayList<>(items.length);
        Collections.addAll(list, items);
        return list;
    }

    public static <T> ArrayList<T> newArrayList(Iterable<? extends T> items) {
        if (items instanceof Collection) {
            return new ArrayList<T>((Collection<? extends T>) items);
        }
        ArrayList<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        return newArrayList(items);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return newArrayList(items);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return newArrayList(items);
    }
}
