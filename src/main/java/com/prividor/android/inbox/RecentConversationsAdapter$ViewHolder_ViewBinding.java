/*
 * Wires the sixteen view fields of a conversation row holder to their views inside an inflated
 * row, and later drops those references again. The constructor looks up each view by resource id,
 * checks its type and stores it directly into the holder's package-visible fields. unbind reverses
 * that and marks the binding as spent, so it can be cleared only once.
 */
package com.prividor.android.inbox;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.widget.PulsingTouchView;

public final class RecentConversationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private RecentConversationsAdapter.ViewHolder target;

  /**
   * Every lookup searches below source. ButterKnife's required lookup throws when the id is
   * missing or the view is not of the requested class, and the quoted field name goes into that
   * error message. A row layout lacking any of these ids therefore fails here rather than later
   * with a null field.
   */
  public RecentConversationsAdapter$ViewHolder_ViewBinding(RecentConversationsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target._title = Utils.findRequiredViewAsType(source, R.id.conversation_title, "field '_title'", TextView.class);
    target._summary = Utils.findRequiredViewAsType(source, R.id.conversation_text, "field '_summary'", TextView.class);
    target._dateView = Utils.findRequiredViewAsType(source, R.id.conversation_date, "field '_dateView'", TextView.class);
    target._groupAvatar = Utils.findRequiredViewAsType(source, R.id.conversation_group_icon, "field '_groupAvatar'", ImageView.class);
    target._contactAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_container, "field '_contactAvatarContainer'", RelativeLayout.class);
    target._contactDefaultView = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field '_contactDefaultView'", TextView.class);
    target._contactAvatarImage = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field '_contactAvatarImage'", ImageView.class);
    target._unreadConversationIcon = Utils.findRequiredViewAsType(source, R.id.conversation_unread_icon, "field '_unreadConversationIcon'", ImageView.class);
    target._mentionedConversationIcon = Utils.findRequiredViewAsType(source, R.id.conversation_mentioned_icon, "field '_mentionedConversationIcon'", AppCompatImageView.class);
    target._muteIcon = Utils.findRequiredViewAsType(source, R.id.conversation_mute_icon, "field '_muteIcon'", ImageView.class);
    target._voiceAssistIcon = Utils.findRequiredViewAsType(source, R.id.conversation_voice_assist_active_icon, "field '_voiceAssistIcon'", AppCompatImageView.class);
    target._messageSendFailureIcon = Utils.findRequiredViewAsType(source, R.id.message_send_failure_icon, "field '_messageSendFailureIcon'", ImageView.class);
    target._audioCallIcon = Utils.findRequiredViewAsType(source, R.id.message_audio_call_icon, "field '_audioCallIcon'", ImageView.class);
    target._videoCallIcon = Utils.findRequiredViewAsType(source, R.id.message_video_call_icon, "field '_videoCallIcon'", AppCompatImageView.class);
    target._pulsingTouchView = Utils.findRequiredViewAsType(source, R.id.pulsing_touch_view, "field '_pulsingTouchView'", PulsingTouchView.class);
    target._activeRequestIcon = Utils.findRequiredViewAsType(source, R.id.conversation_active_request_icon, "field '_activeRequestIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The holder is copied to a local and the field is cleared before the views are nulled, so a
    // repeated unbind throws instead of touching the holder again.
    RecentConversationsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view reference lets the row's views be released even if the holder outlives
    // them. Binding data through the holder after this point would dereference null fields.
    target._title = null;
    target._summary = null;
    target._dateView = null;
    target._groupAvatar = null;
    target._contactAvatarContainer = null;
    target._contactDefaultView = null;
    target._contactAvatarImage = null;
    target._unreadConversationIcon = null;
    target._mentionedConversationIcon = null;
    target._muteIcon = null;
    target._voiceAssistIcon = null;
    target._messageSendFailureIcon = null;
    target._audioCallIcon = null;
    target._videoCallIcon = null;
    target._pulsingTouchView = null;
    target._activeRequestIcon = null;
  }
}
