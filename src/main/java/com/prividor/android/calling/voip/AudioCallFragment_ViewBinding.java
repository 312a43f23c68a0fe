/*
 * Binds an AudioCallFragment's call screen views and click handlers from an inflated view
 * hierarchy using ButterKnife, and releases them again. The constructor looks up each view by id
 * in the source view, stores it in a field on the fragment, and attaches a debouncing listener to
 * six views that forwards taps to fragment methods. The unbind method reverses this: it clears the
 * fragment's view fields and detaches every listener. The constructor must run before unbind, and
 * unbind can run only once per instance.
 */
package com.prividor.android.calling.voip;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.widget.EllipsisTextView;

public class AudioCallFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; a null value marks the bindings as already cleared.
   */
  private AudioCallFragment target;

  /**
   * Each clickable view is kept here as well, so that unbind can remove its listener even after
   * the fragment's own fields are nulled.
   */
  private View declineButtonIncomingView;
  private View micButtonView;
  private View declineButtonView;
  private View speakerButtonView;
  private View sendMessageContainerView;
  private View answerButtonView;

  /**
   * Every id looked up here must exist in source with a compatible type, or ButterKnife throws an
   * IllegalStateException whose message includes the quoted field or method description.
   */
  public AudioCallFragment_ViewBinding(final AudioCallFragment target, View source) {
    this.target = target;

    View view;
    target.incomingControlsVisibility = Utils.findRequiredViewAsType(source, R.id.incoming_call_controls, "field 'incomingControlsVisibility'", RelativeLayout.class);
    target.participantNameText = Utils.findRequiredViewAsType(source, R.id.participant_name_text, "field 'participantNameText'", TextView.class);
    // The view is looked up once as a plain View, then cast for the field, so the same instance
    // gets both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.button_decline_incoming, "field 'declineButtonIncoming' and method 'onDeclineCallClicked'");
    target.declineButtonIncoming = Utils.castView(view, R.id.button_decline_incoming, "field 'declineButtonIncoming'", ImageButton.class);
    declineButtonIncomingView = view;
    // The ButterKnife debouncing listener drops repeat taps that come in quick succession, so one
    // tap triggers one decline call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineCallClicked();
      }
    });
    target.sendMessageImage = Utils.findRequiredViewAsType(source, R.id.imageView_send_message, "field 'sendMessageImage'", ImageView.class);
    target.sendMessageText = Utils.findRequiredViewAsType(source, R.id.textView_send_message, "field 'sendMessageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_mic, "field 'micButton' and method 'onMicClick'");
    target.micButton = Utils.castView(view, R.id.button_mic, "field 'micButton'", ToggleButton.class);
    micButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMicClick();
      }
    });
    // This second decline button calls the same onDeclineCallClicked handler as the incoming-call
    // decline button.
    view = Utils.findRequiredView(source, R.id.button_decline, "field 'declineButton' and method 'onDeclineCallClicked'");
    target.declineButton = Utils.castView(view, R.id.button_decline, "field 'declineButton'", ImageButton.class);
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_speaker, "field 'speakerButton' and method 'onSpeakerClick'");
    target.speakerButton = Utils.castView(view, R.id.button_speaker, "field 'speakerButton'", ToggleButton.class);
    speakerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClick();
      }
    });
    target.callStateText = Utils.findRequiredViewAsType(source, R.id.call_state_text, "field 'callStateText'", EllipsisTextView.class);
    target.avatarText = Utils.findRequiredViewAsType(source, R.id.avatar_text, "field 'avatarText'", TextView.class);
    target.avatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'avatarImage'", ImageView.class);
    target.callEndedTimeText = Utils.findRequiredViewAsType(source, R.id.call_ended_time, "field 'callEndedTimeText'", TextView.class);
    target.callEndedText = Utils.findRequiredViewAsType(source, R.id.call_ended_text, "field 'callEndedText'", TextView.class);
    // The whole container takes the tap rather than the image or text inside it, which are bound
    // only as fields.
    view = Utils.findRequiredView(source, R.id.send_message_container, "field 'sendMessageContainer' and method 'onSendMessageClick'");
    target.sendMessageContainer = Utils.castView(view, R.id.send_message_container, "field 'sendMessageContainer'", LinearLayout.class);
    sendMessageContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick();
      }
    });
    target.callbuttons = Utils.findRequiredViewAsType(source, R.id.linearLayout_group_call_buttons, "field 'callbuttons'", LinearLayout.class);
    // The answer button gets a click listener but no fragment field, so only its View reference is
    // kept here.
    view = Utils.findRequiredView(source, R.id.button_answer, "method 'onAnswerClicked'");
    answerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnswerClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AudioCallFragment target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before any other reset, so the bindings count as released even if a later
    // step throws.
    this.target = null;

    target.incomingControlsVisibility = null;
    target.participantNameText = null;
    target.declineButtonIncoming = null;
    target.sendMessageImage = null;
    target.sendMessageText = null;
    target.micButton = null;
    target.declineButton = null;
    target.speakerButton = null;
    target.callStateText = null;
    target.avatarText = null;
    target.avatarImage = null;
    target.callEndedTimeText = null;
    target.callEndedText = null;
    target.sendMessageContainer = null;
    target.callbuttons = null;

    // Removing each listener drops the anonymous listener's reference to the fragment, so these
    // views no longer keep it reachable.
    declineButtonIncomingView.setOnClickListener(null);
    declineButtonIncomingView = null;
    micButtonView.setOnClickListener(null);
    micButtonView = null;
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
    speakerButtonView.setOnClickListener(null);
    speakerButtonView = null;
    sendMessageContainerView.setOnClickListener(null);
    sendMessageContainerView = null;
    answerButtonView.setOnClickListener(null);
    answerButtonView = null;
  }
}
