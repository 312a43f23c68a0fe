/*
 * Binds EditMessageActivity's twelve view fields from its layout and clears them again. The
 * constructor finds each view by id under the source view. Eight required views make the
 * constructor throw if they are missing. The three optional TextView and ImageView fields become
 * null when absent, and _verticalBar is a plain lookup with no type check. unbind nulls every
 * field, once per binding.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.conversation.keyboard.ConversationEditText;

public class EditMessageActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind; its null value is how a repeated unbind is detected.
   */
  private EditMessageActivity target;

  public EditMessageActivity_ViewBinding(EditMessageActivity target, View source) {
    this.target = target;

    target._editText = Utils.findRequiredViewAsType(source, R.id.message_edit_text, "field '_editText'", ConversationEditText.class);
    target._toolBar = Utils.findRequiredViewAsType(source, R.id.edit_message_tool_bar, "field '_toolBar'", Toolbar.class);
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.send_progress_bar, "field '_progressBar'", ProgressBar.class);
    target._participantsListView = Utils.findRequiredViewAsType(source, R.id.participants_list_view, "field '_participantsListView'", ListView.class);
    target._parentMessageView = Utils.findRequiredViewAsType(source, R.id.parent_message_view, "field '_parentMessageView'", CardView.class);
    // Optional lookups leave the field null when the layout lacks the view, so code that uses
    // these fields must allow for null.
    target._parentMessageBody = Utils.findOptionalViewAsType(source, R.id.parent_message_body, "field '_parentMessageBody'", TextView.class);
    target._parentMessageSenderName = Utils.findOptionalViewAsType(source, R.id.parent_message_sender_name, "field '_parentMessageSenderName'", TextView.class);
    target._attachmentIcon = Utils.findOptionalViewAsType(source, R.id.parent_msg_attachment_icon, "field '_attachmentIcon'", ImageView.class);
    target._attachmentImage = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment_image, "field '_attachmentImage'", ImageView.class);
    target._attachmentLayout = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment, "field '_attachmentLayout'", CardView.class);
    target._parentLayout = Utils.findRequiredViewAsType(source, R.id.parent_layout, "field '_parentLayout'", LinearLayout.class);
    // Plain findViewById: null when the id is absent, with no cast check.
    target._verticalBar = source.findViewById(R.id.vertical_bar);
  }

  @Override
  public void unbind() {
    EditMessageActivity target = this.target;
    // Throws on the second call because target was nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._editText = null;
    target._toolBar = null;
    target._progressBar = null;
    target._participantsListView = null;
    target._parentMessageView = null;
    target._parentMessageBody = null;
    target._parentMessageSenderName = null;
    target._attachmentIcon = null;
    target._attachmentImage = null;
    target._attachmentLayout = null;
    target._parentLayout = null;
    target._verticalBar = null;
  }
}
