/*
 * Posts a system notification for a bulletin through NotificationHelper, using the default
 * bulletin title and the given message text. The notification's category, sound and tap intent
 * depend on the bulletin type.
 */
package com.prividor.android.bulletins;

import android.content.Context;

import com.prividor.android.R;

import com.prividor.android.notifications.NotificationHelper;

/*
This class is to help construct the standard bulletin notification message
 */
public class BulletinNotificationHelper {

  private Context context;

  public BulletinNotificationHelper(Context applicationContext) {
    context = applicationContext;
  }

  public void showBulletinNotification(long bulletinId, String message, String bulletinType) {
    // A type of "info" in any letter case gets the OTHER category, the message sound and an inbox
    // intent tagged "action_bulletin". Every other type, including null, gets the ALERT category,
    // the alert sound and a plain inbox intent.
    if (bulletinType != null && bulletinType.equalsIgnoreCase("info")) {
      NotificationHelper.showNotification(
          context,
          NotificationHelper.nextNotificationId(bulletinId),
          false,
          context.getString(R.string.bulletin_default_title),
          message,
          NotificationHelper.NotificationCategory.OTHER,
          NotificationHelper.createInboxTagIntent(context, "action_bulletin"),
          null,
          NotificationHelper.NotificationSound.Message);
    } else {
      NotificationHelper.showNotification(
          context,
          NotificationHelper.nextNotificationId(bulletinId),
          false,
          context.getString(R.string.bulletin_default_title),
          message,
          NotificationHelper.NotificationCategory.ALERT,
          NotificationHelper.createInboxIntent(context),
          null,
          NotificationHelper.NotificationSound.Alert);
    }
  }

}
