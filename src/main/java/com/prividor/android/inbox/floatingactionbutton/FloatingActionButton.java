package com.prividor.android.inbox.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.prividor.android.widget.WordImageView;

/**
 * A round action button of the inbox. Its art is a placeholder, so a button given a description
 * shows that description as its word.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    private final Paint wordPaint = WordImageView.wordPaint(this);

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WordImageView.drawWord(this, canvas, wordPaint);
    }
}
