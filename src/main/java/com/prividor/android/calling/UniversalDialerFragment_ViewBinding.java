/*
 * Connects the dialer fragment's view fields to the inflated layout and routes scrim clicks to
 * onClickSearchScrim. Each lookup is required, so a layout missing any of the four ids fails at
 * bind time. unbind nulls those fields and removes the click listener; calling it twice throws
 * IllegalStateException.
 */
package com.prividor.android.calling;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class UniversalDialerFragment_ViewBinding implements Unbinder {
  private UniversalDialerFragment target;

  /**
   * Kept only so that unbind can detach the click listener from the scrim.
   */
  private View scrimClickListener;

  public UniversalDialerFragment_ViewBinding(final UniversalDialerFragment target, View source) {
    this.target = target;

    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_calling, "field '_recyclerView'", RecyclerView.class);
    View view = Utils.findRequiredView(source, R.id.search_scrim, "field '_scrimView' and method 'onClickSearchScrim'");
    target._scrimView = view;
    scrimClickListener = view;
    // DebouncingOnClickListener drops rapid repeated taps, so clearing the query runs once per
    // burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearchScrim();
      }
    });
    target._noResultsView = Utils.findRequiredView(source, R.id.search_no_results_found, "field '_noResultsView'");
    target._nue = Utils.findRequiredViewAsType(source, R.id.universal_dialer_nue, "field '_nue'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    UniversalDialerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
    target._scrimView = null;
    target._noResultsView = null;
    target._nue = null;

    scrimClickListener.setOnClickListener(null);
    scrimClickListener = null;
  }
}
