/*
 * Draws strokes over the call video from two sources: this side's touches, which also go to a
 * listener, and peers' touches passed in through drawRemoteTouch. Both go through addTouch, which
 * keeps one open stroke per participant and adds each new stroke to either the local list or one
 * shared remote list. onDraw paints local strokes in red, then all remote strokes in yellow on
 * top. clear drops every stroke.
 */
package com.prividor.android.calling.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.twilio.video.RemoteParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The layer over the video that both sides of a call draw on: this side's touches are drawn and
 * handed to the listener, the peers' touches arrive through drawRemoteTouch.
 */
public class CollaborativeDrawingView extends View {

    /** Hears each touch on this side, in this view's pixels. */
    public interface TouchListener {
        void onTouch(int action, float x, float y);
    }

    private final Paint localPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint remotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Path> strokes = new ArrayList<>();
    private final List<Path> remoteStrokes = new ArrayList<>();
    /** The stroke being drawn by each participant; the null key is this side. */
    private final Map<RemoteParticipant, Path> currentStrokes = new HashMap<>();
    private TouchListener listener;

    public CollaborativeDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Strokes are 4 dp wide; on a screen of density 2.0 that is 8 pixels.
        float width = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{localPaint, remotePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        localPaint.setColor(Color.RED);
        remotePaint.setColor(Color.YELLOW);
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public void clear() {
        strokes.clear();
        remoteStrokes.clear();
        currentStrokes.clear();
        invalidate();
    }

    public void drawRemoteTouch(RemoteParticipant participant, int action, float x, float y) {
        addTouch(participant, action, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the views below and draws nothing, so drawing works
        // only while the view is enabled and a listener is set.
        if (!isEnabled() || listener == null) {
            return false;
        }
        addTouch(null, event.getActionMasked(), event.getX(), event.getY());
        listener.onTouch(event.getActionMasked(), event.getX(), event.getY());
        return true;
    }

    private void addTouch(RemoteParticipant participant, int action, float x, float y) {
        // The null key is this side, so its open stroke never mixes with a peer's.
        Path path = currentStrokes.get(participant);
        // A stroke also starts when the participant has none open, as after clear or when a move
        // arrives without its down, so lineTo is never called on a missing path.
        if (action == MotionEvent.ACTION_DOWN || path == null) {
            path = new Path();
            path.moveTo(x, y);
            currentStrokes.put(participant, path);
            (participant == null ? strokes : remoteStrokes).add(path);
        } else {
            path.lineTo(x, y);
        }
        // Up or cancel only closes the stroke; the path stays in its list and is still drawn.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            currentStrokes.remove(participant);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : strokes) {
            canvas.drawPath(path, localPaint);
        }
        for (Path path : remoteStrokes) {
            canvas.drawPath(path, remotePaint);
        }
    }
}
