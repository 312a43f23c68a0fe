/*
 * Binds nine views of a ConversationSearchActivity layout to that activity's fields and clears
 * them again. The constructor finds each view by id under the source view and casts it to the
 * field's type. A missing view makes Utils.findRequiredViewAsType throw, with the quoted field
 * name in the message. unbind nulls the same fields so the activity stops holding the views.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ConversationSearchActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by the first unbind call; null is what marks the binding as
   * already cleared.
   */
  private ConversationSearchActivity target;

  public ConversationSearchActivity_ViewBinding(ConversationSearchActivity target, View source) {
    this.target = target;

    target._toolBar = Utils.findRequiredViewAsType(source, R.id.searchToolBar, "field '_toolBar'", Toolbar.class);
    target._searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field '_searchView'", SearchView.class);
    target._groupAvatar = Utils.findRequiredViewAsType(source, R.id.conversation_group_icon, "field '_groupAvatar'", ImageView.class);
    target._contactDefaultView = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field '_contactDefaultView'", TextView.class);
    target._contactAvatarImage = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field '_contactAvatarImage'", ImageView.class);
    target._contactAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_container, "field '_contactAvatarContainer'", RelativeLayout.class);
    target.conversationTitleName = Utils.findRequiredViewAsType(source, R.id.conversation_name, "field 'conversationTitleName'", TextView.class);
    target.messageResultCount = Utils.findRequiredViewAsType(source, R.id.message_count, "field 'messageResultCount'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.message_list_view, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    ConversationSearchActivity target = this.target;
    // A second unbind finds target null and throws, so each binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolBar = null;
    target._searchView = null;
    target._groupAvatar = null;
    target._contactDefaultView = null;
    target._contactAvatarImage = null;
    target._contactAvatarContainer = null;
    target.conversationTitleName = null;
    target.messageResultCount = null;
    target.listView = null;
  }
}
