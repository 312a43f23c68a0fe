/*
 * Infers soft keyboard visibility from the heights it is measured with and reports it, along with
 * orientation changes, on the account event bus. The tallest height seen for the current width
 * spec is kept as screenHeight; a new width spec or a taller height resets that baseline and posts
 * an orientation event, except on the very first measure. A smaller height in portrait is read as
 * the keyboard showing, with its height being the difference. Children are measured with the
 * stored baseline specs, not the incoming ones.
 */
package com.prividor.android.conversation.keyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.core.AccountManager;
import app.model.OrientationChangedEvent;
import app.model.OrientationChangedEvent.Orientation;
import app.model.KeyboardVisibilityEvent;

public class KeyboardAwareRelativeLayout extends RelativeLayout {
    /**
     * Shared by every instance and reused for each post; their values are overwritten just before
     * posting.
     */
    private static final OrientationChangedEvent orientationEvent = new OrientationChangedEvent();
    private static final KeyboardVisibilityEvent keyboardVisibilityEvent = new KeyboardVisibilityEvent();
    private OrientationChangedEvent.Orientation orientation;

    private int lastMeasuredHeight;

    private int screenHeight;
    private int widthSpec;
    private int heightSpec;

    public KeyboardAwareRelativeLayout(final Context context) {
        super(context);
    }

    public KeyboardAwareRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KeyboardAwareRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                       final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Both stored specs are still at their default 0 only before the first measure.
        final boolean firstMeasure = widthSpec == 0 && heightSpec == 0;

        if (widthSpec != widthMeasureSpec || actualHeight > screenHeight) {
            widthSpec = widthMeasureSpec;
            heightSpec = heightMeasureSpec;
            screenHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (!firstMeasure) {
                orientationEvent.setOrientation(MeasureSpec.getSize(widthSpec) < MeasureSpec.getSize(heightSpec) ? Orientation.PORTRAIT :
                        Orientation.LANDSCAPE);
                final AccountManager accountManager = AccountManager.getInstance();
                accountManager.getEventBus().post(orientationEvent);
            }

            orientation = MeasureSpec.getSize(widthSpec) < MeasureSpec.getSize(heightSpec) ? Orientation.PORTRAIT :
                    Orientation.LANDSCAPE;
            lastMeasuredHeight = actualHeight;
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        // Only a height change since the last measure posts, and landscape is skipped. Example:
        // baseline 2000px and a measured 1200px give showing with height 800; back at 2000px gives
        // hidden with height 0.
        if (actualHeight != lastMeasuredHeight && orientation != Orientation.LANDSCAPE) {
            final boolean isShowing = actualHeight < screenHeight;
            keyboardVisibilityEvent.setShowing(isShowing);
            keyboardVisibilityEvent.setHeight(screenHeight - actualHeight);
            // Skipped in the layout editor preview so the preview does not reach the account
            // manager.
            if (!isInEditMode()) {
                final AccountManager accountManager = AccountManager.getInstance();
                accountManager.getEventBus().post(keyboardVisibilityEvent);
            }
        }

        orientation = MeasureSpec.getSize(widthSpec) < MeasureSpec.getSize(heightSpec) ? Orientation.PORTRAIT :
                Orientation.LANDSCAPE;
        lastMeasuredHeight = actualHeight;
        super.onMeasure(widthSpec, heightSpec);
    }
}
