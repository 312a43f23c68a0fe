package com.prividor.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.prividor.android.R;

/**
 * List fragment on its own layout: the list shows once content is ready.
 */
public abstract class ProgressListFragment extends BaseListFragment {
    /** The layout's loading indicator (R.id.progress_bar), or null when it has none. */
    protected View progressContainer;
    /** Whether the list shows; set before the view exists, it is applied once the view is created. */
    private boolean contentShown = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressContainer = view.findViewById(R.id.progress_bar);
        super.onViewCreated(view, savedInstanceState);
        setContentShown(contentShown, false);
    }

    public void setContentShown(boolean shown, boolean animate) {
        contentShown = shown;
        if (getView() == null) return;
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
