package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a message row into taps, double taps, long presses and horizontal swipes.
 * While the finger drags sideways the row follows it and the callback hears {@code onSwiped(dx,
 * true)}; a release past a third of the row's width gives {@code onSwiped(dx, false)}, which
 * resets the row and acts on the swipe. A shorter drag just slides the row back. A single tap
 * also clicks the row, for rows that listen for their own click.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public interface SwipeCallback {
        void onSingleTapped(MotionEvent event);

        void onDoubleTapped();

        void onLongPressed();

        void onSwiped(int dx, boolean finish);
    }

    private final SwipeCallback callback;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    private View touched;

    public SwipeTouchListener(Context context, final SwipeCallback callback) {
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                callback.onSingleTapped(e);
                touched.performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                callback.onDoubleTapped();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!swiping) {
                    callback.onLongPressed();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touched = view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    gestureDetector.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(dx);
                    callback.onSwiped((int) dx, true);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    int dx = (int) (event.getRawX() - downX);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > view.getWidth() / 3) {
                        callback.onSwiped(dx, false);
                    } else {
                        view.animate().translationX(0).start();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }
}
