/*
 * Plays a touch ripple programmatically on a view whose background is a RippleDrawable by pressing
 * it at a point and releasing it shortly after; other backgrounds are left alone.
 */
package app.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;

public class RippleHelper {
    public static void showRipple(final View view, float x, float y) {
        Drawable background = view.getBackground();

        // RippleDrawable exists only from Lollipop on, so older versions and non-ripple
        // backgrounds do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            // start the ripple at the given point by putting the background into the pressed state
            final RippleDrawable rippleDrawable = (RippleDrawable) background;
            rippleDrawable.setHotspot(x, y);
            rippleDrawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});

            // clear the pressed state after 200 ms
            Handler handler = new Handler();
            // The no-argument Handler posts to the calling thread's Looper, so this must run on a
            // thread that has one, normally the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rippleDrawable != null) {
                        // An empty state set returns the drawable to its unpressed look, ending
                        // the ripple.
                        rippleDrawable.setState(new int[]{});
                    }
                }
            }, 200);
        }
    }
}
