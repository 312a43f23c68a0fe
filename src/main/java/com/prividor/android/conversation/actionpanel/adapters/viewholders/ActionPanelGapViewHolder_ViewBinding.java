/*
 * Sets the gap holder's top and bottom labels from the layout by id, failing if either is missing
 * or is not a TextView. unbind clears both and throws if called a second time.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ActionPanelGapViewHolder_ViewBinding implements Unbinder {
  private ActionPanelGapViewHolder holder;

  public ActionPanelGapViewHolder_ViewBinding(ActionPanelGapViewHolder target, View source) {
    this.holder = target;

    target._gapLabelTop = Utils.findRequiredViewAsType(source, R.id.list_item_action_panel_gap_text_top, "field '_gapLabelTop'", TextView.class);
    target._gapLabelBottom = Utils.findRequiredViewAsType(source, R.id.list_item_action_panel_gap_text_bottom, "field '_gapLabelBottom'", TextView.class);
  }

  @Override
  public void unbind() {
    ActionPanelGapViewHolder target = holder;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    holder = null;

    target._gapLabelTop = null;
    target._gapLabelBottom = null;
  }
}
