/*
 * Passes every touch event on to its children unchanged and reports drag movements to an optional
 * OnMoveListener. LocationFragment uses it to re-enable the map's my-location button when the user
 * drags the map.
 */
package com.prividor.android.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.MotionEventCompat;

/**
 * Triggers a callback when a move touch event passes through this layout, detected in
 * dispatchTouchEvent.
 */
public class LocationFrameLayout extends FrameLayout {

    private OnMoveListener onMoveListener;

    public LocationFrameLayout(Context context) {
        super(context);
    }

    public LocationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API level 21, so this overload
     * must not be called on older devices.
     */
    @SuppressLint("NewApi")
    public LocationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Masking strips the pointer-index bits, so moves are also detected during multi-touch.
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_MOVE) {

            if (null != onMoveListener) {

                // This fires for every move event, which can be many per gesture, so the listener
                // should stay cheap.
                onMoveListener.onMove();
            }
        }

        // The event always continues to the children, so the map still handles the drag itself.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    interface OnMoveListener {

        void onMove();
    }
}
