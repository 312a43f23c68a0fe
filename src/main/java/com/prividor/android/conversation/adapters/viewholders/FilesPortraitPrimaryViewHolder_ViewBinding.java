/*
 * Adds the portrait dividers to the shared file-row binding, looking them up after the parent
 * constructor and clearing them before the parent's unbind.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;

import butterknife.internal.Utils;

import com.prividor.android.R;

public class FilesPortraitPrimaryViewHolder_ViewBinding extends FilesPrimaryViewHolder_ViewBinding {
  private FilesPortraitPrimaryViewHolder target;

  public FilesPortraitPrimaryViewHolder_ViewBinding(FilesPortraitPrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target._dividerMiddle = Utils.findRequiredView(source, R.id.message_divider_middle, "field '_dividerMiddle'");
    // Both are looked up as plain Views, so any view type at these ids is accepted, but a missing
    // id still throws.
    target._dividerBottom = Utils.findRequiredView(source, R.id.message_divider_bottom, "field '_dividerBottom'");
  }

  @Override
  public void unbind() {
    FilesPortraitPrimaryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._dividerMiddle = null;
    target._dividerBottom = null;

    super.unbind();
  }
}
