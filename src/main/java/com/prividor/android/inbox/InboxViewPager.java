/*
 * ViewPager whose swiping can be switched off: while horizontalScrollEnabled is false, both touch
 * hooks return false without calling the pager, so it neither intercepts nor consumes touches and
 * child views still get them.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InboxViewPager extends ViewPager {
    /**
     * Swiping is enabled by default.
     */
    private boolean horizontalScrollEnabled = true;

    public InboxViewPager(Context context) {
        super(context);
    }

    public InboxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit skips super entirely when disabled, so the pager sees no events to
        // start a drag.
        return this.horizontalScrollEnabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.horizontalScrollEnabled && super.onTouchEvent(event);
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        this.horizontalScrollEnabled = enabled;
    }
}
