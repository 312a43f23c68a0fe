/*
 * Binds the sender, timestamp, avatar and avatar container views of an incoming audio row on top
 * of the shared audio binding, and attaches the container's click handler. The debouncing listener
 * filters quick repeat taps before they reach onAvatarClicked. The container is kept in its own
 * field so unbind can remove that listener after the holder's fields are cleared, before the
 * parent binding runs its own unbind.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class AudioViewHolder_ViewBinding extends AbstractAudioViewHolder_ViewBinding {
  private AudioViewHolder target;

  private View avatarContainerView;

  public AudioViewHolder_ViewBinding(final AudioViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    View view;
    // One lookup fills both the holder's field and the local view, so the listener can be attached
    // to the same instance.
    target._avatarContainer = view = Utils.findRequiredView(source, R.id.message_avatar_container, "field '_avatarContainer' and method 'onAvatarClicked'");
    avatarContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClicked();
      }
    });
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
  }

  @Override
  public void unbind() {
    AudioViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewSender = null;
    target._textViewTimeStamp = null;
    target._avatarContainer = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;

    // The listener is removed through the kept reference, because the holder's own field was set
    // to null just above.
    avatarContainerView.setOnClickListener(null);
    avatarContainerView = null;

    super.unbind();
  }
}
