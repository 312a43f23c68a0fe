/*
 * Fills the six view fields of ActionPanelContextViewHolder by looking up each id in the item
 * layout with a type check, and clears them on unbind. Construction fails at once if any id is
 * missing or points to a view of another type. A second unbind throws because the first one
 * cleared the holder reference.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ActionPanelContextViewHolder_ViewBinding implements Unbinder {
  private ActionPanelContextViewHolder holder;

  public ActionPanelContextViewHolder_ViewBinding(ActionPanelContextViewHolder target, View source) {
    this.holder = target;

    // Each quoted field name is used only in the exception message when that view is missing or
    // has the wrong type.
    target.llItemActionPanel = Utils.findRequiredViewAsType(source, R.id.list_item_action_panel, "field 'llItemActionPanel'", LinearLayout.class);
    target.tvProviderName = Utils.findRequiredViewAsType(source, R.id.provider_name, "field 'tvProviderName'", TextView.class);
    target.rlContextInfoContainer = Utils.findRequiredViewAsType(source, R.id.context_info_container, "field 'rlContextInfoContainer'", RelativeLayout.class);
    target.ivContextIcon = Utils.findRequiredViewAsType(source, R.id.context_icon, "field 'ivContextIcon'", ImageView.class);
    target.tvContextName = Utils.findRequiredViewAsType(source, R.id.context_name, "field 'tvContextName'", TextView.class);
    target.tvContextDescription = Utils.findRequiredViewAsType(source, R.id.context_description, "field 'tvContextDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    ActionPanelContextViewHolder target = holder;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    holder = null;

    target.llItemActionPanel = null;
    target.tvProviderName = null;
    target.rlContextInfoContainer = null;
    target.ivContextIcon = null;
    target.tvContextName = null;
    target.tvContextDescription = null;
  }
}
