package app.common.core.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

/**
 * Helpers for the app's services.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /** Whether a service of the given class is running in this app. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
