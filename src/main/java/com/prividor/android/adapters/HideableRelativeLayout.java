/*
 * A RelativeLayout that measures to zero height when GONE while keeping its measured width.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HideableRelativeLayout extends RelativeLayout {
    public HideableRelativeLayout(Context context) {
        super(context);
    }

    public HideableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Normal measurement runs first so the width stays as measured; only the height is
        // overridden afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getVisibility() == View.GONE) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
