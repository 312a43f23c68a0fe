/*
 * Builds Material snackbars and passes each one through SnackbarService.hold, returning whatever
 * hold returns. The create methods attach to the activity's content view, tint the background blue
 * or red and leave showing to the caller. showSnackbar uses the given view and default styling,
 * and shows the snackbar at once.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import com.prividor.android.R;
import com.prividor.android.inbox.SnackbarService;
import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtils {

    public static void showSnackbar(View view, int messageId) {
        SnackbarService.getInstance().hold(Snackbar.make(view, messageId, Snackbar.LENGTH_LONG)).show();
    }

    public static Snackbar createShortErrorSnackbar(Activity activity, String message) {
        return createRedSnackbar(activity, message, Snackbar.LENGTH_SHORT);
    }

    public static Snackbar createShortSnackbar(Activity activity, String message) {
        return createBlueSnackbar(activity, message, Snackbar.LENGTH_SHORT);
    }

    private static Snackbar createBlueSnackbar(Activity activity, String message, int duration) {
        // android.R.id.content is the activity's root content container, so the activity must have
        // its content view set.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        View snackview = snackbar.getView();
        snackview.setBackgroundColor(activity.getResources().getColor(R.color.prividor_dark_blue));
        return SnackbarService.getInstance().hold(snackbar);
    }

    public static Snackbar createIndefiniteSnackbar(Activity activity, int messageId) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or replaced.
        return createBlueSnackbar(activity, activity.getString(messageId), Snackbar.LENGTH_INDEFINITE);
    }

    public static Snackbar createLongSnackbar(Activity activity, String message) {
        return createBlueSnackbar(activity, message, Snackbar.LENGTH_LONG);
    }

    private static Snackbar createRedSnackbar(Activity activity, String message, int duration) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        View snackview = snackbar.getView();
        snackview.setBackgroundColor(activity.getResources().getColor(R.color.prividor_red));
        return SnackbarService.getInstance().hold(snackbar);
    }
}
