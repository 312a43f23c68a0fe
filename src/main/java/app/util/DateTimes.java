/*
 * Static helpers that compare Joda instants by milliseconds.
 */
package app.util;

import org.joda.time.DateTime;

/**
 * Null-safe comparisons of instants; two nulls are equal.
 */
public final class DateTimes {

    private DateTimes() {
    }

    public static boolean datesEqual(DateTime a, DateTime b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Zones are ignored: 10:00 UTC equals 11:00 at UTC+1, since both have the same millis.
        return a.getMillis() == b.getMillis();
    }

    public static boolean datesDiffer(DateTime a, DateTime b) {
        return !datesEqual(a, b);
    }
}
