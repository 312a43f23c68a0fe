package app.core.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model2.Contact;

/**
 * Factories and null-safe views for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> HashSet<T> newHashSet(T... items) {
        HashSet<T> set = new HashSet<>();
        Collections.addAll(set, items);
        return set;
    }

    @SafeVarargs
    public static <T> Set<T> newSet(T... items) {
        return newHashSet(items);
    }

    /** An unmodifiable set of the given items. */
    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return Collections.unmodifiableSet(newHashSet(items));
    }

    /** A set that can be changed without touching the source, which may be null. */
    public static <T> Set<T> mutableCopy(Set<T> source) {
        return source == null ? new HashSet<T>() : new HashSet<>(source);
    }

    public static <T> List<T> orEmptyList(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    /** The addresses of the contacts, leaving out contacts without one. */
    public static Set<String> toAddressSet(List<Contact> contacts) {
        Set<String> addresses = new HashSet<>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.getAddress() != null) {
                    addresses.add(contact.getAddress());
                }
            }
        }
        return addresses;
    }
}
