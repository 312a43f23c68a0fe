/*
 * Butter Knife binding for ParentMessageViewHolder. The constructor finds each of the holder's
 * eight annotated views in the source view by id and assigns it to its field, and unbind sets them
 * all back to null. The findRequired calls fail when a view is missing or has the wrong type, and
 * the error names the field. The binding keeps the target until unbind, which works only once.
 */
package com.prividor.android.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ParentMessageViewHolder_ViewBinding implements Unbinder {
  private ParentMessageViewHolder target;

  public ParentMessageViewHolder_ViewBinding(ParentMessageViewHolder target, View source) {
    this.target = target;

    target._parentMessageView = Utils.findRequiredViewAsType(source, R.id.parent_message_view, "field '_parentMessageView'", CardView.class);
    target._parentMsgSenderName = Utils.findRequiredViewAsType(source, R.id.parent_message_sender_name, "field '_parentMsgSenderName'", TextView.class);
    target._parentMsgBody = Utils.findRequiredViewAsType(source, R.id.parent_message_body, "field '_parentMsgBody'", TextView.class);
    // Fetched as a plain View with no type check, matching the field's declared type.
    target._parentVerticalBar = Utils.findRequiredView(source, R.id.vertical_bar, "field '_parentVerticalBar'");
    target._attachmentIcon = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment_icon, "field '_attachmentIcon'", ImageView.class);
    target._attachmentImage = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment_image, "field '_attachmentImage'", ImageView.class);
    target._attachmentLayout = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment, "field '_attachmentLayout'", CardView.class);
    target._parentLayout = Utils.findRequiredViewAsType(source, R.id.parent_layout, "field '_parentLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ParentMessageViewHolder target = this.target;
    // A second unbind throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._parentMessageView = null;
    target._parentMsgSenderName = null;
    target._parentMsgBody = null;
    target._parentVerticalBar = null;
    target._attachmentIcon = null;
    target._attachmentImage = null;
    target._attachmentLayout = null;
    target._parentLayout = null;
  }
}
