/*
 * Binds RecentFragment's three view fields: the constructor looks each one up by id as a required
 * view and assigns it, and unbind sets them all back to null.
 */
package com.prividor.android.inbox;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class RecentFragment_ViewBinding implements Unbinder {
  private RecentFragment target;

  public RecentFragment_ViewBinding(RecentFragment target, View source) {
    this.target = target;

    target._swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.ptr_layout, "field '_swipeRefreshLayout'", SwipeRefreshLayout.class);
    target._nueView = Utils.findRequiredView(source, R.id.recent_nue, "field '_nueView'");
    target._nueIcon = Utils.findRequiredViewAsType(source, R.id.recent_nue_image, "field '_nueIcon'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    RecentFragment target = this.target;
    // target is set to null by the first unbind, so a second call throws instead of clearing
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._swipeRefreshLayout = null;
    target._nueView = null;
    target._nueIcon = null;
  }
}
