/*
 * IntentService that deletes expired messages from the current account's data when started, with a
 * static helper that turns a daily wake-up alarm for it on or off. Scheduling and cancelling build
 * the same PendingIntent, so cancel removes the alarm set earlier.
 */
package com.prividor.android.conversation;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import app.core.AccountManager;
import app.core.AppLogger;

import org.joda.time.DateTime;

public class MessageDeletionService extends IntentService {
  private static final String tag = MessageDeletionService.class.getSimpleName();

  public MessageDeletionService() {
    super(tag);
  }

  public static void scheduleDeletion(Context context, boolean enabled) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getService(
      context, 0, new Intent(context, MessageDeletionService.class), 0);

    if (enabled) {
      // Repeats daily, starting tomorrow at 4 AM.
      DateTime tomorrow = DateTime.now()
        .plusDays(1)
        .withTime(4, 0, 0, 0);
      // Called at 22:00, the first run comes six hours later; called at 01:00, it skips that
      // morning's 04:00 and first runs 27 hours later.
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        tomorrow.getMillis(), TimeUnit.DAYS.toMillis(1), pendingIntent);
    } else {
      alarmManager.cancel(pendingIntent);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AppLogger.logInfo(tag, "Deleting expired messages");
    // onHandleIntent runs on the IntentService worker thread, so the deletion does not block the
    // main thread.
    int deleted = AccountManager.getInstance().requireAccountData().deleteExpiredMessages();
    AppLogger.logInfo(tag, deleted + " message(s) deleted");
  }
}
