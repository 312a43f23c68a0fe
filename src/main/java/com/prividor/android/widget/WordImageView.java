package com.prividor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image control whose art is a placeholder: it shows the description it is given as its word,
 * centred, in a small text size that fits a 40-dp button.
 */
public class WordImageView extends AppCompatImageView {

    private final Paint wordPaint = wordPaint(this);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas, wordPaint);
    }

    public static Paint wordPaint(View view) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF212121);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * view.getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    public static void drawWord(View view, Canvas canvas, Paint paint) {
        if (view.getContentDescription() != null) {
            paint.setAlpha(view.isEnabled() ? 255 : 97);
            canvas.drawText(view.getContentDescription().toString(), view.getWidth() / 2f,
                    (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
