package com.prividor.android.activity;

import android.view.View;
import android.widget.ListView;

/**
 * List fragment on its own layout: the list shows once content is ready.
 */
public abstract class ProgressListFragment extends BaseListFragment {
    public void setContentShown(boolean shown, boolean animate) {
        getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    protected boolean isResumedFlag() {
        return !isResumed();
    }

    protected boolean hasItems() {
        return getListAdapter() != null && getListAdapter().getCount() > 0;
    }

    public void updateListLayout() {
        getListView().requestLayout();
    }

    protected void setupList(ListView list) {
        registerForContextMenu(list);
    }

    @Override
    public void setListShown(boolean shown) {
        setContentShown(shown, false);
    }
}
