package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

/**
 * Wraps a GestureDetector and publishes taps, long presses and long-press releases as observables;
 * it only works once set as the view's OnTouchListener.
 */
public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener
implements View.OnTouchListener {

    /**
     * Compared with the time since onDown, but only when a touch event arrives, so a finger held
     * perfectly still waits for the detector's own onLongPress.
     */
    private static int longPressTimeout = 500; // in millis

    public static class TouchEvent {

        private View view;
        private float posX;
        private float posY;

        public TouchEvent(View view, float x, float y) {
            this.view = view;
            posX = x;
            posY = y;
        }

        public View getView() {
            return view;
        }

        public float getX() {
            return posX;
        }

        public float getY() {
            return posY;
        }
    }

    private View view;
    private boolean longPressFired;
    private long downTime;
    private GestureDetector gestureDetector;
    private Emitter<TouchEvent> longPressEmitter;
    private Emitter<TouchEvent> releaseEmitter;
    private Emitter<TouchEvent> tapEmitter;
    private Observable<TouchEvent> longPressObservable;
    private Observable<TouchEvent> releaseObservable;
    private Observable<TouchEvent> tapObservable;

    public TouchGestureListener(Context context, View view) {
        gestureDetector = new GestureDetector(context, this);
        this.view = view;
    }

    // subscribe here to get notified of quick taps on the view
    public Observable<TouchEvent> tapEvents() {
        // Created once and reused. Each new subscription replaces the stored emitter, so only the
        // latest subscriber receives taps.
        if (tapObservable == null) {
            tapObservable = createTapSource();
        }
        return tapObservable;
    }

    private Observable<TouchEvent> createTapSource() {
        return Observable.create(new Action1<Emitter<TouchEvent>>() {
            @Override
            public void call(Emitter<TouchEvent> emitter) {
                // LATEST backpressure keeps only the newest undelivered event and drops older
                // ones.
                tapEmitter = emitter;
            }
        }, Emitter.BackpressureMode.LATEST);
    }

    private void emitTap(float x, float y) {
        // Taps made before anyone subscribes are dropped.
        if (tapEmitter != null) tapEmitter.onNext(new TouchEvent(view, x, y));
    }

    // subscribe here to get notified of long presses on the view
    public Observable<TouchEvent> longPressEvents() {
        if (longPressObservable == null) {
            longPressObservable = createLongPressSource();
        }
        return longPressObservable;
    }

    private Observable<TouchEvent> createLongPressSource() {
        return Observable.create(new Action1<Emitter<TouchEvent>>() {
            @Override
            public void call(Emitter<TouchEvent> emitter) {
                longPressEmitter = emitter;
            }
        }, Emitter.BackpressureMode.LATEST);
    }

    private void emitLongPress(float x, float y) {
        if (longPressEmitter != null) longPressEmitter.onNext(new TouchEvent(view, x, y));
    }

    // subscribe here to get notified when the finger is lifted after a long press
    public Observable<TouchEvent> releaseEvents() {
        if (releaseObservable == null) {
            releaseObservable = createReleaseSource();
        }
        return releaseObservable;
    }

    private Observable<TouchEvent> createReleaseSource() {
        return Observable.create(new Action1<Emitter<TouchEvent>>() {
            @Override
            public void call(Emitter<TouchEvent> emitter) {
                releaseEmitter = emitter;
            }
        }, Emitter.BackpressureMode.LATEST);
    }

    private void emitRelease(float x, float y) {
        if (releaseEmitter != null) releaseEmitter.onNext(new TouchEvent(view, x, y));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // remember when the finger went down so onTouch can measure how long it stays down
        downTime = System.currentTimeMillis();
        // Returning true is what keeps the detector tracking the gesture, so onSingleTapUp and
        // onLongPress can fire later.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // report the long press only once per touch
        synchronized (this) {
            // The detector and the timing check in onTouch can both detect the same press; the
            // flag allows one long press per touch until UP or CANCEL clears it.
            if (longPressFired) return;
            longPressFired = true;
            emitLongPress(e.getX(), e.getY());
            return;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        emitTap(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Holds the same lock as onLongPress so the flag is read and set as one step.
        synchronized(this) {
            // let gestureDetector do its thing
            gestureDetector.onTouchEvent(event);

            // if the finger has been down longer than longPressTimeout, report a long press
            // and keep the parent from intercepting the rest of the gesture
            if (System.currentTimeMillis() - downTime > longPressTimeout &&
                    !longPressFired &&
                    event.getActionMasked() != MotionEvent.ACTION_UP &&
                    event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                emitLongPress(event.getX(), event.getY());
                longPressFired = true;
                if (v.getParent() != null) {
                    // After a long press, keeps a scrolling parent from taking over the rest of
                    // the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }

            // when the finger is lifted or the gesture is cancelled, report the end of a long
            // press and reset longPressFired
            if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (longPressFired) {
                    emitRelease(event.getX(), event.getY());
                }
                // Cleared on every UP or CANCEL so the next touch can report a long press again.
                longPressFired = false;
            }
        }
        // consume every touch event
        return true;
    }
}
