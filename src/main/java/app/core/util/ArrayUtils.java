package app.core.util;

/**
 * Helpers for primitive arrays and values.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static boolean contains(long[] array, long value) {
        if (array != null) {
            for (long item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }
}
