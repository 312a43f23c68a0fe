package app.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Pattern;

import android.webkit.URLUtil;

/**
 * String helpers shared by the app. Null is treated as empty throughout.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return isEmpty(value);
    }

    /** True when the value is null or holds only whitespace. */
    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** True when the value holds at least one non-whitespace character. */
    public static boolean hasText(CharSequence value) {
        return !isBlank(value);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String emptyToNull(String value) {
        return isEmpty(value) ? null : value;
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    /** Case-insensitive order with null before any string. */
    public static int compareIgnoreCase(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareToIgnoreCase(b);
    }

    /** Joins the string forms of the parts with nothing between them. */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String decodeUrl(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Comma-separated ids, the form that {@link #parseLongs(String)} reads back. */
    public static String join(long... values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }

    public static String joinIds(long... ids) {
        return join(ids);
    }

    /** Reads the comma-separated ids that {@link #join(long...)} writes; empty or null gives no ids. */
    public static long[] parseLongs(String value) {
        if (isBlank(value)) {
            return new long[0];
        }
        String[] parts = value.split(",");
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Long.parseLong(parts[i].trim());
        }
        return result;
    }

    /** The part of an address before its last '@', or the whole value when it has none. */
    public static String localPart(String address) {
        if (address == null) {
            return null;
        }
        int at = address.lastIndexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    private static final Pattern TWO_LETTERS = Pattern.compile("\\p{L}{2}");

    /** True for a value made of exactly two letters, such as a language or country code. */
    public static boolean isTwoLetterCode(String value) {
        return value != null && TWO_LETTERS.matcher(value.trim()).matches();
    }

    /** True for a link used as it is: none at all (empty), or one with an http or https scheme. */
    public static boolean isUrl(String value) {
        return isEmpty(value) || URLUtil.isNetworkUrl(value);
    }

    /** Replaces the characters that file systems refuse in a name with '_'. */
    public static String sanitizeFileName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static int countEmpty(String... values) {
        int count = 0;
        for (String value : values) {
            if (isEmpty(value)) {
                count++;
            }
        }
        return count;
    }
}
