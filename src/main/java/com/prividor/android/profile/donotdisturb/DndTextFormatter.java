/*
 * Builds user-facing text for a do-not-disturb end time in three styles: status, menu option and
 * short. All three use the same four-way classification against the current time. The no-now
 * overloads pass DateTime.now(), and the three-argument forms take a fixed instant. The checks run
 * in order: distant, then Monday window, then tomorrow, then a clock time.
 */
package com.prividor.android.profile.donotdisturb;

import android.content.Context;

import com.prividor.android.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class DndTextFormatter {

    public static String getUntilText(Context context, DateTime until) {
        return getUntilText(context, until, DateTime.now());
    }

    public static String getMenuOptionText(Context context, DateTime until) {
        return getMenuOptionText(context, until, DateTime.now());
    }

    public static String getShortText(Context context, DateTime until) {
        return getShortText(context, until, DateTime.now());
    }

    /**
     * Order matters, because the Monday window excludes tomorrow morning only by its strict lower
     * bound. For example, from Sunday 07:00 the Monday option is tomorrow 08:00, which fails the
     * window check and gets the tomorrow text.
     */
    public static String getUntilText(Context context, DateTime until, DateTime now) {
        if (isDistant(now, until)) {
            // Prints until in the zone it carries; only the clock-time branch converts to the
            // default zone first.
            String monday = DateTimeFormat.forPattern("EEE, MMM d").print(until);
            return context.getString(R.string.do_not_disturb_until_distant_monday_message, monday);
        } else if (isMondayMorningWindow(now, until)) {
            return context.getString(R.string.do_not_disturb_until_monday_message);
        } else if (isTomorrowMorning(now, until)) {
            return context.getString(R.string.do_not_disturb_until_tomorrow_message);
        } else {
            // Reached for anything up to tomorrow 08:00 that is not exactly that time. A pick at
            // 07:30 for today's 08:00 shows as "8:00 AM".
            String time = until.withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.forPattern("h:mm a"));
            return context.getString(R.string.do_not_disturb_until_message, time);
        }
    }

    public static String getMenuOptionText(Context context, DateTime until, DateTime now) {
        if (isDistant(now, until)) {
            String monday = DateTimeFormat.forPattern("EEE, MMM d").print(until);
            return context.getString(R.string.do_not_disturb_menu_option_distant_monday, monday);
        } else if (isMondayMorningWindow(now, until)) {
            return context.getString(R.string.do_not_disturb_menu_option_monday_8am);
        } else if (isTomorrowMorning(now, until)) {
            return context.getString(R.string.do_not_disturb_menu_option_tomorrow_8am);
        } else {
            String time = until.withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.forPattern("h:mm a"));
            return context.getString(R.string.do_not_disturb_menu_option_general_time, time);
        }
    }

    public static String getShortText(Context context, DateTime until, DateTime now) {
        if (isDistant(now, until)) {
            String monday = DateTimeFormat.forPattern("EEE, MMM d").print(until);
            return context.getString(R.string.do_not_disturb_until_distant_monday_message_short, monday);
        } else if (isMondayMorningWindow(now, until)) {
            return context.getString(R.string.do_not_disturb_until_monday_message_short);
        } else if (isTomorrowMorning(now, until)) {
            return context.getString(R.string.do_not_disturb_until_tomorrow_message_short);
        } else {
            String time = until.withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.forPattern("h:mm a"));
            return context.getString(R.string.do_not_disturb_until_message_short, time);
        }
    }

    /**
     * Example: from Sunday 09:00 the Monday option is 191 hours ahead, past the 152-hour cutoff,
     * so it shows as a dated day, not as Monday.
     */
    private static boolean isDistant(DateTime now, DateTime until) {
        return until.getMillis() > getDistantCutoff(now).getMillis();
    }

    /**
     * Matches any time strictly between tomorrow 08:00 and the cutoff, not only Mondays. From
     * Wednesday 10:00, Monday 08:00 is 118 hours away and falls inside.
     */
    private static boolean isMondayMorningWindow(DateTime now, DateTime until) {
        long tomorrow = getTomorrowMorning(now).getMillis();
        long cutoff = getDistantCutoff(now).getMillis();
        return until.getMillis() > tomorrow && until.getMillis() < cutoff;
    }

    /**
     * Exact millisecond equality, so only a time set to exactly 08:00:00.000 the next day counts.
     */
    private static boolean isTomorrowMorning(DateTime now, DateTime until) {
        return until.getMillis() == getTomorrowMorning(now).getMillis();
    }

    // 6 days and 8 hours from now
    private static DateTime getDistantCutoff(DateTime now) {
        return now.plusHours(152);
    }

    private static DateTime getTomorrowMorning(DateTime now) {
        // Uses now's zone for the 08:00 wall-clock time, then moves one calendar day forward.
        return now.withTime(8, 0, 0, 0).plusDays(1);
    }
}
