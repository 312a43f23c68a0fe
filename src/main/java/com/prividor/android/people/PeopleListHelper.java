package com.prividor.android.people;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list's scroll listener that hands each scroll event on to the listeners added to it, so that
 * the inbox and the tab showing the list can both follow its scrolling.
 */
public class PeopleListHelper implements AbsListView.OnScrollListener {

    private final List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();

    public void addScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
