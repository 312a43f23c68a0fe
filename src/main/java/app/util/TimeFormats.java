/*
 * Turns epoch-millisecond timestamps into labels for messages, chats, statuses and files, using
 * Joda-Time for day boundaries and Android's locale-aware formats for text. Most day-relative
 * methods snap a reference DateTime to the start of its day, derive neighbouring midnights with
 * plusDays or minusDays, and test the raw millis against them in order, so the first match wins.
 * The edited and deleted labels build on formatMessageTime, which builds on formatShortDate, and
 * formatDateTimeAt builds on formatRelativeDate.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.prividor.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.base.BaseDateTime;

public class TimeFormats {

  /**
   * Shared fixed-pattern formatters for formatClockTime and formatAmPm, taking the default locale
   * and time zone when the class initializes.
   */
  private static final SimpleDateFormat hour24Format = new SimpleDateFormat("HH:mm");
  private static final SimpleDateFormat hour12Format = new SimpleDateFormat("h:mm");
  private static final SimpleDateFormat amPmFormat = new SimpleDateFormat("a");

  /**
   * A new formatter per call; the fixed-width digits make stamps for four-digit years sort as text
   * in time order.
   */
  public static String formatFileStamp(long time) {
    return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time));
  }

  /**
   * With today at 15:00, a time of 23:30 the previous evening is below midnight today but not
   * below midnight yesterday, so it yields the yesterday string; anything before yesterday or from
   * two days ahead on gets weekday and date.
   */
  public static String formatDayLabel(long time, DateTime today, Context ctx) {
    DateTime midnightToday = today.withTimeAtStartOfDay();
    DateTime midnightTomorrow = midnightToday.plusDays(1);
    BaseDateTime midnightYesterday = midnightToday.minusDays(1);
    BaseDateTime midnightTwoDaysFromNow = midnightToday.plusDays(2);

    if (time < midnightYesterday.getMillis()) {
      return formatDateTimeShort(ctx, time);
    } else if (time < midnightToday.getMillis()) {
      return ctx.getResources().getString(R.string.yesterday);
    } else if (time < midnightTomorrow.getMillis()) {
      return ctx.getResources().getString(R.string.today);
    } else if (time < midnightTwoDaysFromNow.getMillis()) {
      return ctx.getResources().getString(R.string.tomorrow);
    } else {
      return formatDateTimeShort(ctx, time);
    }
  }

  /**
   * Any time within today returns an empty string; from midnight six days back (today plus six
   * earlier days) an abbreviated weekday, then month and day back to one year before midnight
   * today, and the locale's numeric date for future days and older times.
   */
  public static String formatShortDate(long time, DateTime today, Context ctx) {
    DateTime midnightToday = today.withTimeAtStartOfDay();
    DateTime midnightTomorrow = midnightToday.plusDays(1);
    BaseDateTime midnightOneWeekAgo = midnightToday.minusDays(6);
    BaseDateTime midnightOneYearAgo = midnightToday.minusYears(1);

    if (time >= midnightTomorrow.getMillis()) {
      return DateFormat.getDateFormat(ctx).format(new Date(time));
    } else if (time >= midnightToday.getMillis()) {
      return "";
    } else if (time >= midnightOneWeekAgo.getMillis()) {
      return DateFormat.format("EE", new Date(time)).toString();
    } else if (time >= midnightOneYearAgo.getMillis()) {
      return DateFormat.format("MMM d", new Date(time)).toString();
    } else {
      return DateFormat.getDateFormat(ctx).format(new Date(time));
    }
  }

  public static String formatDateAndTime(Context ctx, long time) {
    return DateFormat.format("MMM d, yyyy - h:mm a", time).toString();
  }

  /**
   * Today's times read as the literal "Today" from formatRelativeDate; the time follows the
   * device's 12/24-hour setting.
   */
  public static String formatDateTimeAt(Context ctx, long time) {
    String datePart = formatRelativeDate(time, DateTime.now(), ctx);

    java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);

    return String.format("%s at %s", datePart, tf.format(new Date(time)));
  }

  /**
   * dateA is described relative to dateB's day: same day gives today, the day after dateB gives
   * tomorrow, else full weekday and month.
   */
  public static String formatDayAndTime(Context ctx, DateTime dateA, DateTime dateB) {
    String dayPart = "";

    if (isSameDay(dateA, dateB)) {
      dayPart = ctx.getResources().getString(R.string.today);
    } else if (isSameDay(dateA, dateB.plusDays(1))) {
      dayPart = ctx.getResources().getString(R.string.tomorrow);
    } else {
      dayPart = DateFormat.format("EEEE, MMMM d", dateA.getMillis()).toString();
    }

    java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);

    return String.format("%s, %s", dayPart, tf.format(dateA.toDate()));
  }

  /**
   * Joda's DateTime.equals also compares chronology and zone, so dates in different zones never
   * match.
   */
  private static boolean isSameDay(DateTime date1, DateTime date2) {
    return date1.withTimeAtStartOfDay().equals(date2.withTimeAtStartOfDay());
  }

  /**
   * The comma is dropped from midnight six days back onward, including future dates; for today the
   * empty short date leaves a leading space or empty bold tag, as in " 3:05 PM".
   */
  public static String formatMessageTime(Context ctx, long time, boolean bold) {
    String shortDate = formatShortDate(time, DateTime.now(), ctx);
    java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);
    String shortTime = tf.format(new Date(time));

    boolean onlyShortDate =
        (time >= DateTime.now().withTimeAtStartOfDay().minusDays(6).getMillis());

    if (bold) {
      return String.format(onlyShortDate ? "<b>%s</b> %s" : "<b>%s</b>, %s", shortDate, shortTime);
    } else {
      return String.format(onlyShortDate ? "%s %s" : "%s, %s", shortDate, shortTime);
    }
  }

  /**
   * Field order and 12/24-hour form come from localeTimePattern, not the device setting.
   */
  public static String formatLocalePattern(long time, Context ctx) {
    String timePattern = localeTimePattern(ctx);

    SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
    return sdf.format(new Date(time));
  }

  public static String formatClockTime(long time, Context ctx) {
    // The 12-hour form has no AM/PM marker; formatAmPm supplies it separately.
    if (DateFormat.is24HourFormat(ctx)) {
      return hour24Format.format(new Date(time));
    } else {
      return hour12Format.format(new Date(time));
    }
  }

  public static String formatEditedLabel(Context ctx, long time) {
    DateTime dt = DateTime.now();
    BaseDateTime midnight = dt.withTimeAtStartOfDay();
    String date = formatMessageTime(ctx, time, false);
    // Both branches wrap the same formatMessageTime text; only the string resource differs, chosen
    // by whether the time is before midnight today.
    if (time < midnight.getMillis()) {
      return String.format(ctx.getString(R.string.message_edited_text), date);
    } else {
      return String.format(ctx.getString(R.string.message_edited_at_with_time), date);
    }
  }

  public static String formatDeletedLabel(Context ctx, long time) {
    DateTime dt = DateTime.now();
    BaseDateTime midnight = dt.withTimeAtStartOfDay();
    String date = formatMessageTime(ctx, time, false);
    if (time < midnight.getMillis()) {
      return String.format(ctx.getString(R.string.message_deleted_at_text), date);
    } else {
      return String.format(ctx.getString(R.string.message_deleted_at_with_time), date);
    }
  }

  /**
   * Same boundaries as formatShortDate, but today yields the literal "Today" and the weekday is
   * spelled out.
   */
  public static String formatRelativeDate(long time, DateTime today, Context ctx) {
    DateTime midnightToday = today.withTimeAtStartOfDay();
    DateTime midnightTomorrow = midnightToday.plusDays(1);
    BaseDateTime midnightOneWeekAgo = midnightToday.minusDays(6);
    BaseDateTime midnightOneYearAgo = midnightToday.minusYears(1);

    if (time >= midnightTomorrow.getMillis()) {
      return DateFormat.getDateFormat(ctx).format(new Date(time)).toString();
    } else if (time >= midnightToday.getMillis()) {
      return "Today";
    } else if (time >= midnightOneWeekAgo.getMillis()) {
      // Day of week: Monday
      return DateFormat.format("EEEE", new Date(time)).toString();
    } else if (time >= midnightOneYearAgo.getMillis()) {
      // Month and Day: Feb 12
      return DateFormat.format("MMM d", new Date(time)).toString();
    } else {
      return DateFormat.getDateFormat(ctx).format(new Date(time)).toString();
    }
  }

  /**
   * Each null boundary is derived from the one before it, so callers can pass precomputed values;
   * week and year boundaries are computed only for times before today, and today's times show the
   * time of day.
   */
  public static String formatChatTimestamp(Context ctx, long time, DateTime today,
                                           DateTime midnightToday, DateTime midnightTomorrow,
                                           DateTime midnightOneWeekAgo, 
                                           DateTime midnightOneYearAgo) {
    if (today == null) {
      today = DateTime.now();
    }
    if (midnightToday == null) {
      midnightToday = today.withTimeAtStartOfDay();
    }
    if (midnightTomorrow == null) {
      midnightTomorrow = midnightToday.plusDays(1);
    }
    if (time >= midnightTomorrow.getMillis()) {
      // midnight tomorrow scheme
      return DateFormat.getDateFormat(ctx).format(new Date(time));
    } else if (time >= midnightToday.getMillis()) {
      // midnight today scheme
      return DateFormat.getTimeFormat(ctx).format(new Date(time));
    } else {
      if (midnightOneWeekAgo == null) {
        midnightOneWeekAgo = midnightToday.minusDays(6);
      }
      if (time >= midnightOneWeekAgo.getMillis()) {
        // midnight of a week ago scheme
        // Day of week: Mon
        return DateFormat.format("EE", new Date(time)).toString();
      } else {
        if (midnightOneYearAgo == null) {
          // Derived from midnight tomorrow, so the month-and-day branch starts after the end of
          // the same calendar date last year; a time on that date gets the numeric date.
          midnightOneYearAgo = midnightTomorrow.minusYears(1);
        }
        if (time >= midnightOneYearAgo.getMillis()) {
          // midnight of a year ago scheme
          // Month and Day: Feb 12
          return DateFormat.format("MMM d", new Date(time)).toString();
        } else {
          return DateFormat.getDateFormat(ctx).format(new Date(time)).toString();
        }
      }
    }
  }

  /**
   * @return true if dateTime2 falls within the day that contains dateTime1.
   */
  public static boolean isWithinSameDay(long dateTime1, long dateTime2) {
    // The day is taken in the default time zone; the range is half-open, so the next midnight
    // counts as the following day.
    DateTime dt1 = new DateTime(dateTime1);
    dt1 = dt1.withTimeAtStartOfDay();
    long start = dt1.getMillis();

    dt1 = dt1.plusDays(1);
    long end = dt1.getMillis();

    return dateTime2 >= start && dateTime2 < end;
  }

  protected static String formatDateTimeShort(Context ctx, long time) {
    return DateUtils.formatDateTime(ctx, time, 
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
  }

  public static String formatAmPm(long time, Context ctx) {
    if (DateFormat.is24HourFormat(ctx)) {
      // Null in 24-hour mode, so callers must handle it; otherwise the upper-cased default-locale
      // marker.
      return null;
    } else {
      return amPmFormat.format(new Date(time)).toUpperCase();
    }
  }

  public static CharSequence formatRelativeSpan(DateTime dateTime) {
    return DateUtils.getRelativeTimeSpanString(dateTime.getMillis(), System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS);
  }

  public static String formatStatusTime(Context ctx, long time, String status) {
    return formatStatusWithState(ctx, time, DateTime.now(), status);
  }

  /**
   * "scheduled" in any letter case routes to formatScheduledTime; any other status, null included,
   * is described as sent, with today, yesterday or month, day and year.
   */
  public static String formatStatusWithState(Context ctx, long time, DateTime today,
                                             String status) {
    // If the status for a message is "scheduled", its 'time' is the send time
    if (status != null && status.equalsIgnoreCase("scheduled")) {

      return formatScheduledTime(ctx, time, today);
    } else {
      BaseDateTime midnightToday = today.withTimeAtStartOfDay();
      BaseDateTime midnightYesterday = today.withTimeAtStartOfDay().minusDays(1);
      // Fixed 12-hour pattern; Long.valueOf passes a Number, which DateFormat.format(Object)
      // accepts.
      String stamp = new SimpleDateFormat("h:mm a").format(Long.valueOf(time));
      String leader;
      if (time >= midnightToday.getMillis()) {
        leader = ctx.getResources().getString(R.string.today).toLowerCase();
      } else if (time >= midnightYesterday.getMillis()) {
        leader = ctx.getResources().getString(R.string.yesterday).toLowerCase();
      } else {
        leader = DateFormat.format("MMM d, yyyy", time).toString();
      }
      return ctx.getResources().getString(R.string.sent_day_at_time, leader, stamp);
    }
  }

  private static String formatScheduledTime(Context ctx, long time, DateTime today) {
    DateTime midnightToday = today.withTimeAtStartOfDay();
    DateTime midnightTomorrow = midnightToday.plusDays(1);
    DateTime midnightOverTwoDays = midnightToday.plusDays(2);
    String stamp = new SimpleDateFormat("h:mm a").format(Long.valueOf(time));
    String leader;

    if (time >= midnightOverTwoDays.getMillis()) {
      // midnight of the days after tomorrow
      leader = DateFormat.format("MMM d, yyyy", time).toString();
    } else if (time >= midnightTomorrow.getMillis()) {
      // midnight of tomorrow
      leader = ctx.getResources().getString(R.string.tomorrow).toLowerCase();
    } else if (time >= midnightToday.getMillis()) {
      // midnight of today
      leader = ctx.getResources().getString(R.string.today).toLowerCase();
    } else {
      // A scheduled time before midnight today gets an empty leader, leaving the resource with
      // only the time.
      leader = "";
    }

    return ctx.getResources().getString(R.string.sending_day_at_time, leader, stamp);
  }

  public static DateTime farFuture() {
    DateTime now = new DateTime();
    DateTime future = new DateTime(4000 /* year */, 1 /* month */, 1 /* day */, 0 /* hour */,
                                   0 /* minute */, 0 /* second */, 0 /* millis */);
    // Adding the duration from now to the year-4000 start back onto now lands on that instant
    // whenever it is called.
    return now.plus(new Duration(now, future));
  }

  public static String formatParsedTime(Context ctx, String dateTime) {
    try {
      DateTime d = DateTime.parse(dateTime);
      String formatted = formatLocalePattern(d.getMillis(), ctx);
      return formatted != null ? formatted : "";
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  private static String localeTimePattern(Context ctx) {
    Locale primaryLocale;

    // Uses the first configured locale: getLocales from API 24 (N), the locale field before.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      primaryLocale = ctx.getResources().getConfiguration().getLocales().get(0);
    } else {
      primaryLocale = ctx.getResources().getConfiguration().locale;
    }

    // Locale.equals needs an exact match, so only en_US gets month-first, bare en or en_GB
    // day-first, and anything else, such as en_CA or fr_CA, the dash fallback.
    if (Locale.US.equals(primaryLocale)) {
      return "MM/dd h:mma";
    } else if (Locale.ENGLISH.equals(primaryLocale) || Locale.UK.equals(primaryLocale)) {
      return "dd/MM h:mma";
    } else if (Locale.FRENCH.equals(primaryLocale) || Locale.FRANCE.equals(primaryLocale)
          || Locale.GERMAN.equals(primaryLocale) || Locale.GERMANY.equals(primaryLocale)) {
      return "dd/MM H:mm";
    } else {
      return "dd-MM h:mma";
    }
  }
}
