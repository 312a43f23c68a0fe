package com.prividor.android.inbox;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Slides a banner up by as much as the list has scrolled, at most by the anchor offset, and back
 * as the list returns to its top. While the action menu is expanded the banner stays in place.
 */
public class ListScrollHider implements View.OnLayoutChangeListener, ViewTreeObserver.OnScrollChangedListener,
        FabMenuCallbacks {
    private final ListView list;
    private final View banner;
    private int anchorOffset;
    private boolean menuExpanded;

    private ListScrollHider(ListView list, View banner) {
        this.list = list;
        this.banner = banner;
    }

    public static ListScrollHider attach(ListView list, View banner) {
        ListScrollHider hider = new ListScrollHider(list, banner);
        list.addOnLayoutChangeListener(hider);
        list.getViewTreeObserver().addOnScrollChangedListener(hider);
        return hider;
    }

    public void setAnchorOffset(int anchorOffset) {
        this.anchorOffset = anchorOffset;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        View first = list.getChildAt(0);
        int scrolled = first == null ? 0 : list.getFirstVisiblePosition() > 0 ? anchorOffset
                : list.getPaddingTop() - first.getTop();
        banner.setTranslationY(menuExpanded ? 0 : -Math.max(0, Math.min(scrolled, anchorOffset)));
    }

    @Override
    public void onScrollChanged() {
        onLayoutChange(list, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onFabMenuExpanded() {
        menuExpanded = true;
        onScrollChanged();
    }

    @Override
    public void onFabMenuCollapsed() {
        menuExpanded = false;
        onScrollChanged();
    }
}
