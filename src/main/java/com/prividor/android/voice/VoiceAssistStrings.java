package com.prividor.android.voice;

import android.content.Context;
import android.text.format.DateFormat;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model2.Contact;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Provides the voice assist strings and combines them with user-specific details.
 * <p>
 * The static methods give short status texts for the voice assist end time. The *At variants take
 * "now" as a parameter so the result can be checked against a fixed time.
 */
public class VoiceAssistStrings {

  private Contact currentUser;

  /**
   * The primary contact is looked up once and cached. The result is the greeting, the turned-on
   * text and the detail text, joined by newlines.
   */
  String getFirstTimeGreeting(Context context) {
    if (currentUser == null) {
      currentUser = AccountManager.getInstance().getPrimaryContact();
    }
    return context.getString(R.string.voice_assist_first_time_greeting, currentUser.getFirstName())
        + "\n" + context.getString(R.string.voice_assist_turned_on) +
        "\n" + context.getString(R.string.voice_assist_detail_message);
  }

  String getTurnedOnText(Context context) {
    return context.getString(R.string.voice_assist_turned_on);
  }

  String getTurnedOffText(Context context) {
    return context.getString(R.string.voice_assist_turned_off_toast);
  }

  public static String turnedOnText(Context context, DateTime until) {
    return turnedOnTextAt(context, until, DateTime.now());
  }

  public static String untilText(Context context, DateTime untilDate) {
    return untilTextAt(context, untilDate, DateTime.now());
  }

  private static boolean isAlways(DateTime until) {
    return until != null && until.isEqual(VoiceAssistManager.ALWAYS_TIME);
  }

  /**
   * Exact millisecond match with 17:00 today in the zone of now. The instant is compared, so the
   * zone of until does not matter.
   */
  private static boolean isFivePmToday(DateTime now, DateTime until) {
    return until.getMillis() == now.withTime(17, 0, 0, 0).getMillis();
  }

  /**
   * Checks hour 17 in until's own zone, and that its day of year is the day after now's.
   */
  private static boolean isFivePmTomorrow(DateTime now, DateTime until) {
    return until.getHourOfDay() == 17 &&
        now.plusDays(1).getDayOfYear() == until.getDayOfYear() &&
        now.plusDays(1).getYear() == until.getYear();
  }

  public static String turnedOnTextAt(Context context, DateTime until, DateTime now) {
    return context.getString(R.string.voice_assist_turned_on);
  }

  /**
   * until must not be null: only the always check tolerates null.
   */
  public static String untilTextAt(Context context, DateTime until, DateTime now) {
    if (isAlways(until)) {
      return context.getString(R.string.voice_assist_until_always_short_message);

    } else if (isFivePmToday(now, until)) {
      return context.getString(
          R.string.voice_assist_until_time_today_short_message,
          timeFormatText(context));

    } else if (isFivePmTomorrow(now, until)) {
      return context.getString(
          R.string.voice_assist_until_time_tomorrow_short_message,
          timeFormatText(context));

    } else {
      // Any other time, including the one-hour option, is shown as clock time in the device
      // zone, e.g. "3:45 PM".
      return context.getString(
          R.string.voice_assist_until_one_hour_short_message,
          until.withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.forPattern("h:mm a")));
    }
  }

  /**
   * The "5 o'clock" text in the device's 12-hour or 24-hour style.
   */
  public static String timeFormatText(Context context) {
    return context.getString(DateFormat.is24HourFormat(context) ? R.string.five_24 : R.string.five_12);
  }
}
