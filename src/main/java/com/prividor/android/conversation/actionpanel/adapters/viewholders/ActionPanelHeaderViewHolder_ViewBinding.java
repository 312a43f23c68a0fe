/*
 * Looks up the action panel header's views in the given source view and stores them in the
 * holder's fields, then on unbind sets those fields back to null so the holder no longer points at
 * the views. Every lookup runs in the constructor, so a layout missing any of these ids fails when
 * the binding is created rather than when a field is first read. Unbinding works once only,
 * because the first call clears the stored holder reference that later calls check.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

/**
 * Binds the header's nine required views; the holder sets its click listeners itself.
 */
public class ActionPanelHeaderViewHolder_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind; its null state is what marks the bindings
   * as cleared.
   */
  private ActionPanelHeaderViewHolder holder;

  public ActionPanelHeaderViewHolder_ViewBinding(ActionPanelHeaderViewHolder target, View source) {
    this.holder = target;

    // A required lookup throws if the id is absent from the source view or the view is not of the
    // given class, and the quoted text names the field in that error.
    target._avatar = Utils.findRequiredViewAsType(source, R.id.action_panel_header_avatar_image, "field '_avatar'", ImageView.class);
    target._avatarText = Utils.findRequiredViewAsType(source, R.id.action_panel_header_avatar_text, "field '_avatarText'", TextView.class);
    target._avatarBadge = Utils.findRequiredViewAsType(source, R.id.action_panel_header_avatar_favorite_badge, "field '_avatarBadge'", ImageView.class);
    target._groupIcon = Utils.findRequiredViewAsType(source, R.id.action_panel_header_group_icon, "field '_groupIcon'", ImageView.class);
    target._headerText = Utils.findRequiredViewAsType(source, R.id.action_panel_header_text, "field '_headerText'", TextView.class);
    target._headerTitle = Utils.findRequiredViewAsType(source, R.id.action_panel_header_title, "field '_headerTitle'", TextView.class);
    target._headerSubtitle = Utils.findRequiredViewAsType(source, R.id.action_panel_header_subtitle, "field '_headerSubtitle'", TextView.class);
    // Bound as a plain View, so no type check is made for this one.
    target._textContainer = Utils.findRequiredView(source, R.id.action_panel_header_text_container, "field '_textContainer'");
    target._userStatusText = Utils.findRequiredViewAsType(source, R.id.action_panel_user_status, "field '_userStatusText'", TextView.class);
  }

  @Override
  public void unbind() {
    ActionPanelHeaderViewHolder target = holder;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a repeated call stops at the check above.
    holder = null;

    target._avatar = null;
    target._avatarText = null;
    target._avatarBadge = null;
    target._groupIcon = null;
    target._headerText = null;
    target._headerTitle = null;
    target._headerSubtitle = null;
    target._textContainer = null;
    target._userStatusText = null;
  }
}
