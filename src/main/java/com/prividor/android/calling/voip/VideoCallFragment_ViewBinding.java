/*
 * Connects the video call fragment to its inflated layout. The constructor looks up each required
 * view by id, casts it to the field's type and stores it in the fragment. For ten of those views
 * it also attaches a listener that forwards to a fragment method: eight click listeners and two
 * touch listeners, on the participant video and the preview container. unbind must run once, after
 * the constructor; it nulls every fragment field and then detaches every listener it added, using
 * the binding's own copies of those views because the fragment's fields are already cleared by
 * then.
 */
package com.prividor.android.calling.voip;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.widget.EllipsisTextView;
import com.twilio.video.VideoView;

/**
 * Binds the layout views to VideoCallFragment fields and routes clicks and touches to its handler
 * methods; unbind reverses all of it.
 */
public class VideoCallFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null here is how unbind recognises a second
   * call and rejects it.
   */
  private VideoCallFragment target;

  /**
   * Views with listeners are kept here so unbind can detach them.
   */
  private View answerButtonView;
  /**
   * Each of these holds the same view as the matching fragment field. They are kept separately
   * because unbind nulls the fragment's fields before it removes the listeners.
   */
  private View participantVideoView;
  private View cameraButtonView;
  private View chatButtonView;
  private View screenShotButtonView;
  private View declineButtonView;
  private View controlsEndButtonView;
  private View flipButtonView;
  private View micButtonView;
  private View previewContainerView;

  /**
   * Touch listeners are set below on views whose handlers do not call performClick, and lint's
   * ClickableViewAccessibility check would flag that.
   */
  @SuppressLint("ClickableViewAccessibility")
  public VideoCallFragment_ViewBinding(final VideoCallFragment target, View source) {
    // Stored before any lookup so the anonymous listeners and unbind share one reference to the
    // fragment.
    this.target = target;

    View view;
    // findRequiredView fails with an exception naming this description, which mentions both the
    // field and the handler, when the layout has no view with this id. Every view bound here must
    // therefore exist in the fragment's layout.
    view = Utils.findRequiredView(source, R.id.button_answer, "field 'answerButton' and method 'onAnswerClick'");
    // castView checks the found view against the field's type and fails with the field description
    // on a mismatch, instead of a bare ClassCastException later.
    target.answerButton = Utils.castView(view, R.id.button_answer, "field 'answerButton'", ImageButton.class);
    // Kept so unbind can take the click listener off again.
    answerButtonView = view;
    // The debouncing listener lets only one click through until it re-enables itself on the main
    // thread, so a quick double tap reaches onAnswerClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnswerClick();
      }
    });
    // Views without handlers are found and cast in one call and are not kept by the binding, since
    // unbind only has to null the fragment field.
    target.primaryDrawView = Utils.findRequiredViewAsType(source, R.id.draw_view, "field 'primaryDrawView'", CollaborativeDrawingView.class);
    target.localVideo = Utils.findRequiredViewAsType(source, R.id.local_video, "field 'localVideo'", VideoView.class);
    view = Utils.findRequiredView(source, R.id.participant_video, "field 'participantVideo' and method 'onParticipantVideoClicked'");
    target.participantVideo = Utils.castView(view, R.id.participant_video, "field 'participantVideo'", VideoView.class);
    participantVideoView = view;
    // A plain touch listener, not a click listener, so the fragment receives the MotionEvent
    // itself.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // The fragment's return value decides whether the touch is consumed: true keeps the rest
        // of the gesture coming to this listener.
        return target.onParticipantVideoClicked(p1);
      }
    });
    target.participantAvatarText = Utils.findRequiredViewAsType(source, R.id.participant_avatar_text, "field 'participantAvatarText'", TextView.class);
    target.topCallInfoLayout = Utils.findRequiredViewAsType(source, R.id.top_call_info_text, "field 'topCallInfoLayout'", LinearLayout.class);
    target.topCallStateText = Utils.findRequiredViewAsType(source, R.id.top_call_state_text, "field 'topCallStateText'", EllipsisTextView.class);
    target.topParticipantNameText = Utils.findRequiredViewAsType(source, R.id.top_participant_name_text, "field 'topParticipantNameText'", TextView.class);
    target.videoCallContainer = Utils.findRequiredViewAsType(source, R.id.video_call_container, "field 'videoCallContainer'", RelativeLayout.class);
    target.avatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'avatarImage'", ImageView.class);
    target.avatarText = Utils.findRequiredViewAsType(source, R.id.avatar_text, "field 'avatarText'", TextView.class);
    target.participantNameText = Utils.findRequiredViewAsType(source, R.id.participant_name_text, "field 'participantNameText'", TextView.class);
    target.callStateText = Utils.findRequiredViewAsType(source, R.id.call_state_text, "field 'callStateText'", EllipsisTextView.class);
    // The camera, flip and mic buttons are bound as ToggleButtons; their click handlers take no
    // arguments and must read the checked state from the fragment fields.
    view = Utils.findRequiredView(source, R.id.button_camera, "field 'cameraButton' and method 'onCameraClick'");
    target.cameraButton = Utils.castView(view, R.id.button_camera, "field 'cameraButton'", ToggleButton.class);
    cameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_chat, "field 'chatButton' and method 'onChatClicked'");
    target.chatButton = Utils.castView(view, R.id.button_chat, "field 'chatButton'", ImageButton.class);
    chatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChatClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_screenshot, "field 'screenShotButton' and method 'onScreenShotClick'");
    target.screenShotButton = Utils.castView(view, R.id.button_screenshot, "field 'screenShotButton'", ImageButton.class);
    screenShotButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScreenShotClick();
      }
    });
    target.collapseControls = Utils.findRequiredViewAsType(source, R.id.collapse_layout, "field 'collapseControls'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.button_decline, "field 'declineButton' and method 'onDeclineClick'");
    target.declineButton = Utils.castView(view, R.id.button_decline, "field 'declineButton'", ImageButton.class);
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineClick();
      }
    });
    target.controlsDeclineLayout = Utils.findRequiredViewAsType(source, R.id.end_call_controls_layout, "field 'controlsDeclineLayout'", LinearLayout.class);
    target.controlsScreenshotLayout = Utils.findRequiredViewAsType(source, R.id.button_screenshot_layout, "field 'controlsScreenshotLayout'", LinearLayout.class);
    // This end-call button sits inside the controls and has its own handler, separate from the
    // decline button bound just above.
    view = Utils.findRequiredView(source, R.id.button_decline_in_controls, "field 'controlsEndButton' and method 'onDeclineClickInControls'");
    target.controlsEndButton = Utils.castView(view, R.id.button_decline_in_controls, "field 'controlsEndButton'", Button.class);
    controlsEndButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineClickInControls();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_flip, "field 'flipButton' and method 'onFlipClick'");
    target.flipButton = Utils.castView(view, R.id.button_flip, "field 'flipButton'", ToggleButton.class);
    flipButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlipClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_mic, "field 'micButton' and method 'onMicClick'");
    target.micButton = Utils.castView(view, R.id.button_mic, "field 'micButton'", ToggleButton.class);
    micButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMicClick();
      }
    });
    target.muteButtonText = Utils.findRequiredViewAsType(source, R.id.button_mute_text, "field 'muteButtonText'", TextView.class);
    target.controls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'controls'", ViewGroup.class);
    target.incomingCallControls = Utils.findRequiredViewAsType(source, R.id.incoming_call_controls, "field 'incomingCallControls'", RelativeLayout.class);
    target.micOverlay = Utils.findRequiredViewAsType(source, R.id.mic_overlay, "field 'micOverlay'", AppCompatImageView.class);
    target.videoCamOverlay = Utils.findRequiredViewAsType(source, R.id.video_cam_overlay, "field 'videoCamOverlay'", AppCompatImageView.class);
    // The thumbnail container gets a touch listener rather than a click listener, so the fragment
    // sees every MotionEvent of the gesture.
    view = Utils.findRequiredView(source, R.id.preview_container, "field 'previewContainer' and method 'onThumbnailTouched'");
    target.previewContainer = Utils.castView(view, R.id.preview_container, "field 'previewContainer'", FrameLayout.class);
    previewContainerView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // The handler's result, if any, is ignored.
        target.onThumbnailTouched(p1);
        // Always false, so the touch is never consumed here and passes on to the view's own touch
        // handling.
        return false;
      }
    });
    target.callEndedText = Utils.findRequiredViewAsType(source, R.id.call_ended_text, "field 'callEndedText'", TextView.class);
    target.callEndedTimeText = Utils.findRequiredViewAsType(source, R.id.call_ended_time, "field 'callEndedTimeText'", TextView.class);
    target.callInfo = Utils.findRequiredViewAsType(source, R.id.call_info, "field 'callInfo'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    VideoCallFragment target = this.target;
    // A second unbind, or one on a binding whose target was already cleared, throws instead of
    // failing on null views further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binding no longer refers to the fragment once unbind has started.
    this.target = null;

    // The fragment must not use any of these views after unbind, because every field is null from
    // here on.
    target.answerButton = null;
    target.primaryDrawView = null;
    target.localVideo = null;
    target.participantVideo = null;
    target.participantAvatarText = null;
    target.topCallInfoLayout = null;
    target.topCallStateText = null;
    target.topParticipantNameText = null;
    target.videoCallContainer = null;
    target.avatarImage = null;
    target.avatarText = null;
    target.participantNameText = null;
    target.callStateText = null;
    target.cameraButton = null;
    target.chatButton = null;
    target.screenShotButton = null;
    target.collapseControls = null;
    target.declineButton = null;
    target.controlsDeclineLayout = null;
    target.controlsScreenshotLayout = null;
    target.controlsEndButton = null;
    target.flipButton = null;
    target.micButton = null;
    target.muteButtonText = null;
    target.controls = null;
    target.incomingCallControls = null;
    target.micOverlay = null;
    target.videoCamOverlay = null;
    target.previewContainer = null;
    target.callEndedText = null;
    target.callEndedTimeText = null;
    target.callInfo = null;

    // Taking the listeners off stops the views from calling back into the fragment, which the
    // anonymous listeners captured.
    answerButtonView.setOnClickListener(null);
    answerButtonView = null;
    participantVideoView.setOnTouchListener(null);
    participantVideoView = null;
    cameraButtonView.setOnClickListener(null);
    cameraButtonView = null;
    chatButtonView.setOnClickListener(null);
    chatButtonView = null;
    screenShotButtonView.setOnClickListener(null);
    screenShotButtonView = null;
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
    controlsEndButtonView.setOnClickListener(null);
    controlsEndButtonView = null;
    flipButtonView.setOnClickListener(null);
    flipButtonView = null;
    micButtonView.setOnClickListener(null);
    micButtonView = null;
    previewContainerView.setOnTouchListener(null);
    previewContainerView = null;
  }
}
