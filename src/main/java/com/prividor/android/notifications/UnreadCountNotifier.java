package com.prividor.android.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the unread count as a badge on the launcher icon, through the badge broadcast that
 * launchers listen for. Launchers that don't listen ignore it.
 */
public final class UnreadCountNotifier {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private UnreadCountNotifier() {
    }

    /**
     * Sets the badge to the given count.
     */
    public static void update(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch != null ? launch.getComponent() : null;
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher != null ? launcher.getClassName() : null);
        context.sendBroadcast(intent);
    }

    /**
     * Removes the badge.
     */
    public static void clear(Context context) {
        update(context, 0);
    }
}
