package com.prividor.android.inbox.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A round action button of the inbox. Its art is a placeholder, so a button given a description
 * shows that description as its word.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(Color.WHITE);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f, wordPaint);
        }
    }
}
