/*
 * Draws a white rounded card with a faint layered outline behind the children of a
 * LinearLayoutCompat. onSizeChanged turns dp offsets into pixel rectangles for the card and its
 * five outline rings. onDraw then strokes the rings and fills the card over their inner part.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.util.DisplayUtils;

public class SearchDiscoveryModuleView extends LinearLayoutCompat {

  private Paint strokePaint;
  private Paint fillPaint;

  private RectF fillBounds;
  private RectF[] ringBounds;
  private float cornerRadius;

  /**
   * Index i colours ringBounds[i]: an opaque light grey first, then black with its alpha halving
   * each step, ending on the outermost ring 4.
   */
  private int[] ringColors = new int[] {
      0xFFE5E5E5,
      0x20000000,
      0x10000000,
      0x08000000,
      0x04000000
  };

  /**
   * Called from every constructor, because onDraw and onSizeChanged use both paints. The layout
   * skips its own draw pass unless told otherwise, and the card is drawn only in onDraw.
   */
  void initPaints() {
    setWillNotDraw(false);
    strokePaint = new Paint();
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);

    fillPaint = new Paint();
    fillPaint.setColor(0xFFFFFFFF);
  }

  @Override protected void onDraw(Canvas canvas) {
    // Rings are stroked first and the card is filled last, so the fill covers any ring stroke
    // inside its bounds.
    for (int i = 0; i < 5; i++) {
      strokePaint.setColor(ringColors[i]);
      canvas.drawRoundRect(ringBounds[i], cornerRadius, cornerRadius, strokePaint);
    }
    canvas.drawRoundRect(fillBounds, cornerRadius, cornerRadius, fillPaint);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // In the layout editor the scale is 1, so the offsets below are raw pixels there.
    float scale = isInEditMode() ? 1f : DisplayUtils.dpToPx(1f);
    strokePaint.setStrokeWidth(1f * scale);

    cornerRadius = 2f * scale;
    // Example with a dp scale of 2 and a width of 100: the card spans x from 12 to 88 and y from 4
    // to h minus 8.
    fillBounds = new RectF(6f * scale, cornerRadius, w - 6f * scale, h - 4f * scale);

    ringBounds = new RectF[5];
    // Each ring edge sits half a unit off a whole offset, so the 1-unit stroke centred on it
    // covers whole units; ring 4 is the outermost, reaching to 0.5 from the top.
    ringBounds[0] = new RectF(5.5f * scale, 1.5f * scale, w - 5.5f * scale, h - 3.5f * scale);
    ringBounds[1] = new RectF(5.5f * scale, 3.5f * scale, w - 5.5f * scale, h - 3.5f * scale);
    ringBounds[2] = new RectF(4.5f * scale, 2.5f * scale, w - 4.5f * scale, h - 2.5f * scale);
    ringBounds[3] = new RectF(3.5f * scale, 1.5f * scale, w - 3.5f * scale, h - 1.5f * scale);
    ringBounds[4] = new RectF(2.5f * scale, 0.5f * scale, w - 2.5f * scale, h - 0.5f * scale);
  }

  public SearchDiscoveryModuleView(Context context) {
    super(context);
    initPaints();
  }

  public SearchDiscoveryModuleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public SearchDiscoveryModuleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints();
  }
}
