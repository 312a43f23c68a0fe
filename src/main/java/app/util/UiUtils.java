package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Small view helpers and the elapsed-time texts that the timers show.
 */
public final class UiUtils {

    private static final float PRESSED_ALPHA = 0.5f;

    private UiUtils() {
    }

    /** A text watcher whose callbacks do nothing until overridden. */
    public static class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /** "m:ss", e.g. 75 seconds give "1:15". */
    public static String formatMinutesSeconds(long seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** "h:mm:ss", e.g. 3725 seconds give "1:02:05". */
    public static String formatHoursMinutesSeconds(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** The minutes form for a short recording. */
    public static String formatShortDuration(int seconds) {
        return formatMinutesSeconds(seconds);
    }

    /** A click on the source view acts as a click on the target. */
    public static void forwardClicks(View source, final View target) {
        source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.performClick();
            }
        });
    }

    /** Dims the view while it is pressed. */
    public static void setPressAlphaFeedback(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(PRESSED_ALPHA);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
