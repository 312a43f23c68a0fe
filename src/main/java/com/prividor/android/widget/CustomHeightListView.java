/*
 * A ListView that grows to the height of all its rows instead of scrolling inside a fixed box.
 */
package com.prividor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class CustomHeightListView extends ListView {

    private int lastCount = 0;
    private ViewGroup.LayoutParams layoutParams;

    public CustomHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assumes rows of equal height: a first row 120 px tall with 4 items gives 480 px. lastCount
     * limits this to draws where the item count changed.
     */
    protected void onDraw(Canvas canvas) {
        View firstChild = this.getChildAt(0);
        if (this.getCount() != lastCount && firstChild != null) {
            int height = firstChild.getHeight();
            lastCount = this.getCount();
            layoutParams = this.getLayoutParams();
            layoutParams.height = height * this.getCount();
            this.setLayoutParams(layoutParams);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  {
        // An AT_MOST spec with the largest encodable size lets ListView measure every row and
        // report their total height.
        int heightSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = this.getMeasuredHeight();
    }
}
