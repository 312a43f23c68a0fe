/*
 * Draws a card with four faint rounded outline rings behind a white rounded body, plus a grey
 * highlight that fades in while the card is held. Geometry is rebuilt in onSizeChanged and must
 * exist before onDraw runs. onTouchEvent sets pressed on a down event, and onDraw then animates
 * the highlight by invalidating itself. onDragFinished, as a MoveableListView.DragListener, ends
 * the press and asks for one frame with the body cleared under a translucent white overlay.
 */
package com.prividor.android.groups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.prividor.android.people.MoveableListView;

import app.util.DisplayUtils;
import app.util.PrimitiveUtils;

public class GroupCardView extends RelativeLayout implements MoveableListView.DragListener {
	private float cornerRadius;
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint highlightPaint;
	private Paint clearPaint;
	private RectF contentRect;
	private RectF[] ringRects;
	/**
	 * Black with falling alpha; index 0 is the innermost ring, so the shadow fades outward.
	 */
	private int[] ringColors = new int[]{0x20000000, 0x10000000, 0x08000000, 0x04000000};
	private boolean pressed;
	private Paint overlayPaint;
	private boolean clearPending;
	private long animationStartTime;
	/**
	 * Highlight fade time is the long-press timeout plus 150 ms, computed once when the class
	 * loads.
	 */
	private static final float animationDuration = ViewConfiguration.getLongPressTimeout() + 150;

	private float applyThreshold(float value) {
		// Progress below a quarter becomes zero, so the highlight stays invisible for the first
		// quarter of the fade and then appears at about quarter strength.
		return value < 0.25f ? 0 : value;
	}

	public GroupCardView(Context context) {
		super(context);
		initPaints();
	}

	public GroupCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public GroupCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	@Override
	public void onDragFinished() {
		pressed = false;
		// The next onDraw consumes this flag for a single frame.
		clearPending = true;
	}

	void initPaints() {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);

		highlightPaint = new Paint();
		highlightPaint.setColor(0x0);

		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		overlayPaint = new Paint();
		overlayPaint.setColor(0xbbffffff);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < 4; i++) {
			strokePaint.setColor(ringColors[i]);
			canvas.drawRoundRect(ringRects[i], cornerRadius, cornerRadius, strokePaint);
		}

		if (clearPending) {
			clearPending = false;
			// CLEAR wipes the body area to transparent first, so the translucent white is not
			// blended over the white fill.
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, clearPaint);
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, overlayPaint);
			return;
		}

		canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
		if (pressed) {
			// Fade in the pressed highlight over roughly the long-press timeout
			long currentTime = AnimationUtils.currentAnimationTimeMillis();
			// Zero means no fade is running: the first pressed frame starts the clock, and any
			// unpressed frame resets it.
			if (animationStartTime == 0) {
				animationStartTime = currentTime;
			}

			float delta = (float)(currentTime - animationStartTime) / animationDuration;
			float progress = applyThreshold(PrimitiveUtils.clampFloat(delta, 0, 1));
			// Example: with half the duration elapsed, progress is 0.5, alpha is (int)127.5 = 127
			// and the color is 0x7fe5e5e5; at full duration alpha 255 gives 0xffe5e5e5.
			int alpha = (int) (progress * 0xff) << 24;
			int color = 0xe5e5e5 | alpha;
			highlightPaint.setColor(color);
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, highlightPaint);
			// Requests another frame so the fade keeps advancing while pressed.
			invalidate();
		} else {
			animationStartTime = 0;
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// In edit mode one pixel is used per dp.
		float scale = isInEditMode() ? 1 : DisplayUtils.dpToPx(1);
		strokePaint.setStrokeWidth(scale);
		cornerRadius = scale * 2;

		float leftPad = scale * 10;
		// Example with scale 1 and a 300x100 view: the body is (10, 2, 290, 96), leaving 4 below
		// for the rings.
		contentRect = new RectF(leftPad, cornerRadius, width - leftPad, height - (scale * 4));

		scale *= 0.5f;
		// Halving scale puts ring edges on half-dp steps, each ring one dp further out than the
		// last. For the same 300x100 view, ring 0 is (10.5, 3.5, 289.5, 96.5) and ring 3 is (7.5,
		// 0.5, 292.5, 99.5).
		ringRects = new RectF[]{
			new RectF(scale * 21f, scale * 7f, width - scale * 21f, height - scale * 7f),
			new RectF(scale * 19f, scale * 5f, width - scale * 19f, height - scale * 5f),
			new RectF(scale * 17f, scale * 3f, width - scale * 17f, height - scale * 3f),
			new RectF(scale * 15f, scale * 1f, width - scale * 15f, height - scale * 1f)};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Only ACTION_DOWN sets pressed; any other action, such as a move or an up, clears it.
		pressed = event.getAction() == MotionEvent.ACTION_DOWN;
		invalidate();
		// Returning false leaves the gesture unconsumed for enclosing views.
		return false;
	}
}
