package app.core.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Joins the string forms of items with a separator.
 */
public final class Joiner {

    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    public static Joiner on(char separator) {
        return new Joiner(String.valueOf(separator));
    }

    public String join(Iterator<?> items) {
        StringBuilder builder = new StringBuilder();
        while (items.hasNext()) {
            builder.append(items.next());
            if (items.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public String join(Iterable<?> items) {
        return join(items.iterator());
    }

    public String join(Object[] items) {
        return join(Arrays.asList(items));
    }
}
