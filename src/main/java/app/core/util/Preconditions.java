package app.core.util;

/**
 * Argument and state checks that throw at the first broken expectation.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /** Like {@link #checkNotNull(Object, String)} for a value that must be present. */
    public static <T> T checkPresent(T reference, String message) {
        if (reference == null) {
            throw new IllegalStateException(message);
        }
        return reference;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /** A text argument must be non-empty. */
    public static String checkArgument(String value, String message) {
        checkArgument(value != null && value.length() > 0, message);
        return value;
    }

    public static void requireTrue(boolean expression, String message) {
        checkArgument(expression, message);
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
