/*
 * Looks up the platform's status_bar_height dimension by name once, when the manager is made, and
 * keeps it in pixels.
 */
package app.util;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Reads the sizes of the system bars around an activity's window.
 */
public class SystemBarManager {
    private final Config config;

    public SystemBarManager(Activity activity) {
        this.config = new Config(activity.getResources());
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private final int statusBarHeight;

        Config(Resources resources) {
            // getIdentifier gives 0 when no such resource exists, and the height is then 0.
            int id = resources.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = id > 0 ? resources.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }
    }
}
