package com.prividor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/** An image button whose art is a placeholder: it shows its description as its word (see WordImageView). */
public class WordImageButton extends AppCompatImageButton {

    private final Paint wordPaint = WordImageView.wordPaint(this);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WordImageView.drawWord(this, canvas, wordPaint);
    }
}
