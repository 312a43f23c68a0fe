/*
 * Adds the two landscape dividers to the shared file-row binding. The parent constructor fills the
 * inherited fields first, then this one looks up its own views; unbind clears them before handing
 * off to the parent.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.prividor.android.R;

public class FilesLandscapePrimaryViewHolder_ViewBinding extends FilesPrimaryViewHolder_ViewBinding {
  private FilesLandscapePrimaryViewHolder target;

  public FilesLandscapePrimaryViewHolder_ViewBinding(FilesLandscapePrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target._dividerMiddle = Utils.findRequiredView(source, R.id.message_divider_middle, "field '_dividerMiddle'");
    target._dividerBorder = Utils.findRequiredViewAsType(source, R.id.message_divider_border, "field '_dividerBorder'", ImageView.class);
  }

  @Override
  public void unbind() {
    FilesLandscapePrimaryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._dividerMiddle = null;
    target._dividerBorder = null;

    // Runs last, so the parent's own double-unbind check and cleanup come after this class has
    // cleared its fields.
    super.unbind();
  }
}
