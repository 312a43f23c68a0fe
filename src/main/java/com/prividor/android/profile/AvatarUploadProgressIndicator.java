/*
 * Custom view that draws a thin ring stroked with a sweep gradient, rotated so the gradient's
 * sweep begins at the top. Each constructor sets up the same antialiased 5-pixel stroke paint. The
 * gradient is built lazily on the first draw and reused afterwards.
 */
package com.prividor.android.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class AvatarUploadProgressIndicator extends View {

    private Paint paint;
    SweepGradient gradient;

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The width alone gives both center coordinates and the radius, so the ring fits a square
        // view.
        float half = (float) (this.getWidth() / 2.0);
        SweepGradient gradient = getGradient(half);
        paint.setShader(gradient);

        canvas.rotate(-90, half, half);
        canvas.drawCircle(half, half, half - 2, paint);
    }

    public AvatarUploadProgressIndicator(Context context) {
        super(context);
        initPaint();
    }

    public AvatarUploadProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AvatarUploadProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Builds the gradient only once, centered on the half-width passed at that first draw, so a
     * later size change keeps the original center.
     */
    private SweepGradient getGradient(float half) {

        if (gradient == null) {
            gradient = new SweepGradient(half, half,
                    new int[]{
                        0xFFDB4C3A,
                        0x00DB4C3A,
                    },
                    new float[]{
                        0.0f,
                        1.0f
                    });
        }

        return gradient;
    }
}
