/*
 * Looks up HotlineActivity's list view, no-results view and no-hotlines view by id in the source
 * view, assigns them to its fields, and nulls them again on unbind.
 */
package com.prividor.android.compose;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class HotlineActivity_ViewBinding implements Unbinder {
  private HotlineActivity target;

  public HotlineActivity_ViewBinding(HotlineActivity target, View source) {
    this.target = target;

    // Only the RecyclerView is type-checked. The two state views stay plain Views because the
    // activity only toggles their visibility.
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.hotline_recycler_view, "field '_recyclerView'", RecyclerView.class);
    target._noResultsView = Utils.findRequiredView(source, R.id.search_no_results_found, "field '_noResultsView'");
    target._noHotlinesView = Utils.findRequiredView(source, R.id.hotline_no_hotlines_view, "field '_noHotlinesView'");
  }

  @Override
  public void unbind() {
    HotlineActivity target = this.target;
    // target is nulled on the first call, so a repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
    target._noResultsView = null;
    target._noHotlinesView = null;
  }
}
