/*
 * Fills a HotlineViewHolder's avatar image, avatar text, name and root row view from the inflated
 * row by resource id, and nulls them on unbind.
 */
package com.prividor.android.compose;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class HotlineAdapter$HotlineViewHolder_ViewBinding implements Unbinder {
  private HotlineAdapter.HotlineViewHolder target;

  public HotlineAdapter$HotlineViewHolder_ViewBinding(HotlineAdapter.HotlineViewHolder target,
      View source) {
    this.target = target;

    // The class argument checks each view's type during the lookup. The root is kept as a plain
    // View because it only gets a click listener.
    target._avatarImage = Utils.findRequiredViewAsType(source, R.id.avatar, "field '_avatarImage'", ImageView.class);
    target._avatarText = Utils.findRequiredViewAsType(source, R.id.avatar_text, "field '_avatarText'", TextView.class);
    target._hotlineName = Utils.findRequiredViewAsType(source, R.id.hotline_title, "field '_hotlineName'", TextView.class);
    target._rootView = Utils.findRequiredView(source, R.id.hotline_item_root, "field '_rootView'");
  }

  @Override
  public void unbind() {
    HotlineAdapter.HotlineViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._avatarImage = null;
    target._avatarText = null;
    target._hotlineName = null;
    target._rootView = null;
  }
}
