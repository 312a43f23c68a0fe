/*
 * RelativeLayout whose horizontal offset is set as a fraction of its own width. setXFraction
 * translates the view by width times fraction, so 0.5 on a 400-pixel-wide layout shifts it 200
 * pixels right and -1 moves it one full width left. Before layout, while the width is still zero,
 * the value is stored and applied later by a one-shot pre-draw listener.
 */
package com.prividor.android.signup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class HorizontalSlidingRelativeLayout extends RelativeLayout {

    private float xFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public float getXFraction() {
        return this.xFraction;
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        final int width = getWidth();

        // Not laid out yet: apply the fraction once the width is known
        if (width == 0) {
            // Only one listener is registered; later calls before layout just overwrite xFraction,
            // and the listener applies the latest value.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first so it fires once; if the width is still zero, the
                        // recursive call registers a fresh listener.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(HorizontalSlidingRelativeLayout.this.xFraction);
                        // Returning true lets the current frame go on to draw.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        setTranslationX(getWidth() * xFraction);
    }

    public HorizontalSlidingRelativeLayout(Context context) {
        super(context);
    }

    public HorizontalSlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
