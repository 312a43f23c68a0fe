/*
 * Draws a sliding selection bar and a full-width bottom border under its child tab views.
 * updateSelectionState stores a selected child index and a fractional offset toward the next
 * child, then invalidates. onDraw uses that offset to slide the bar's left and right edges between
 * the two tabs and to blend their indicator colors. Colors come from a custom TabColorizer when
 * one is set, otherwise from an internal colorizer that cycles through a palette. Setting a
 * palette through setSelectedIndicatorColors discards any custom colorizer.
 */
package com.prividor.android.inbox.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the tab views and draws the selected tab indicator and the bottom border.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * The theme's foreground color with its alpha replaced by 0x26 out of 0xFF; it is the bottom
     * border's paint color.
     */
    private final int defaultBottomBorderColor;
    private final SimpleTabColorizer defaultTabColorizer;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private SlidingTabLayout.TabColorizer customTabColorizer;
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this call neither the indicator nor the
        // border would ever be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, theme references are followed, and outValue.data is then
        // read directly as a color.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        defaultBottomBorderColor = SlidingTabStrip.withAlpha(themeForegroundColor,
                (byte) 0x26);

        defaultTabColorizer = new SimpleTabColorizer();
        // The default colorizer must hold at least one color before the first draw, because
        // getIndicatorColor takes the position modulo the array length.
        defaultTabColorizer.setColors(0xFF33b5e5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // Density-independent sizes are truncated to whole pixels; for example, 3 dp at density
        // 1.5 gives 4.5, which becomes 4 px.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * A non-null custom colorizer takes precedence in onDraw until setSelectedIndicatorColors
     * clears it.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        if (childCount > 0) {
            // selectedPosition must be a valid child index here; getChildAt returns null
            // otherwise, and the next line would throw.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The bar only interpolates while scrolling toward an existing next tab, so the last
            // tab always draws at its own position and color.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The arguments are ordered so that an offset of 1 yields the next tab's
                    // color; for example, red to blue at 0.25 gives r=191 and b=63.
                    color = SlidingTabStrip
                            .blendColors(nextColor, color, selectionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges are linearly interpolated. With a current left of 0, a next left of
                // 200 and an offset of 0.25, left becomes 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset)
                        * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset)
                        * right);
            }

            selectedIndicatorPaint.setColor(color);
            // The bar fills the bottom selectedIndicatorThickness pixels of the strip.
            canvas.drawRect(
                    left, height - selectedIndicatorThickness, right, height,
                    selectedIndicatorPaint);
        }

        // The border is drawn after the indicator, across the full width, so it paints over the
        // bar's lower rows wherever the two overlap.
        canvas.drawRect(
                0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * The varargs array is stored as the palette itself; an empty array makes the modulo in
     * getIndicatorColor throw ArithmeticException at draw time.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    /**
     * The first argument is stored as the selected child index and the second as the fraction
     * toward the next tab; every call forces a redraw.
     */
    void updateSelectionState(int tabStripChildCount, float extraOffset) {
        selectedPosition = tabStripChildCount;
        selectionOffset = extraOffset;
        invalidate();
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        // Each channel is blended linearly and truncated to an int. Color.rgb returns an opaque
        // color, so any alpha in the inputs is dropped.
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap around the palette; with three colors, position 4 uses index 1.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
