/*
 * Fills a GroupConversationViewHolder's group icon, title and participants fields from the row
 * view by resource id, and nulls the same fields on unbind.
 */
package com.prividor.android.compose;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GroupConversationsAdapter$GroupConversationViewHolder_ViewBinding implements Unbinder {
  private GroupConversationsAdapter.GroupConversationViewHolder target;

  public GroupConversationsAdapter$GroupConversationViewHolder_ViewBinding(GroupConversationsAdapter.GroupConversationViewHolder target,
      View source) {
    this.target = target;

    // The ids match the @BindView annotations on the holder. The class argument makes a view of
    // the wrong type fail here, not at first use.
    target.groupIcon = Utils.findRequiredViewAsType(source, R.id.conversation_group_icon, "field 'groupIcon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.composer_name_or_title, "field 'title'", TextView.class);
    target.participants = Utils.findRequiredViewAsType(source, R.id.composer_email_or_participants, "field 'participants'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupConversationsAdapter.GroupConversationViewHolder target = this.target;
    // Clearing target on the first call makes any second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.groupIcon = null;
    target.title = null;
    target.participants = null;
  }
}
