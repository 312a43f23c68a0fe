package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for list views nested in scrolling content.
 */
public final class ListViewUtils {

    private ListViewUtils() {
    }

    /** Makes the list tall enough to show all its rows, so that it needs no scrolling of its own. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // a list that has not been laid out yet (hidden until now) has no width: its rows take their parent's
        View parent = (View) listView.getParent();
        int width = listView.getWidth() > 0 ? listView.getWidth() : parent != null ? parent.getWidth() : 0;
        if (width == 0) {
            // nor has its parent, if any (a row being bound): the rows are measured at the screen's width, which the
            // list cannot exceed, and again at the list's own width once it is laid out
            width = listView.getResources().getDisplayMetrics().widthPixels;
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    if (right > left) {
                        listView.removeOnLayoutChangeListener(this);
                        listView.post(() -> setListViewHeightBasedOnChildren(listView));
                    }
                }
            });
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
