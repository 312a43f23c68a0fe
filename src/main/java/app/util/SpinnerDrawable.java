/*
 * Holds a colour and a stroke width through chained setters, then makes a fresh
 * CircularProgressDrawable from them on each build.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * Builds the spinning ring that indeterminate progress bars show, in one colour and width.
 */
public class SpinnerDrawable {
    private final Context context;
    /**
     * Both values stay 0 until their setters run, and build uses them as they are.
     */
    private int color;
    private float strokeWidth;

    public SpinnerDrawable(Context context) {
        this.context = context;
    }

    public SpinnerDrawable setColor(int color) {
        this.color = color;
        return this;
    }

    public SpinnerDrawable setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    /**
     * The returned drawable is not started; build only sets its colour and width.
     */
    public Drawable build() {
        CircularProgressDrawable drawable = new CircularProgressDrawable(context);
        drawable.setColorSchemeColors(color);
        drawable.setStrokeWidth(strokeWidth);
        return drawable;
    }
}
