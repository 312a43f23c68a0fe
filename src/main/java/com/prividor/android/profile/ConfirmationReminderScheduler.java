package com.prividor.android.profile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import app.core.AccountManager;

/**
 * Schedules the end of a phone number confirmation: a number sent for confirmation and not
 * verified within a day is dropped by {@link DisablePhoneNumberConfirmationReceiver}.
 */
public class ConfirmationReminderScheduler {

    private static final long REMINDER_DELAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Schedules the reminder, replacing one already scheduled.
     */
    public void scheduleReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MILLIS, reminderIntent(context));
    }

    /**
     * Cancels the scheduled reminder, if any.
     */
    public void cancelReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(reminderIntent(context));
    }

    /**
     * Drops the number that waits for confirmation.
     */
    public void disablePhoneNumberConfirmation(Context context) {
        AccountManager.getInstance().getAccountPrefs().setTempPhoneNumber(null);
        AccountManager.getInstance().getAccountPrefs().setTempPhoneCountry(null);
    }

    private PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, DisablePhoneNumberConfirmationReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
