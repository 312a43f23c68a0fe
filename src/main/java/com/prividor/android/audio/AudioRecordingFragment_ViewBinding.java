/*
 * Looks up each view by id in the inflated layout and stores it in the fragment's fields, failing
 * with a message that names the field when a required view is missing or of the wrong type. It
 * also wires the allow-access button to onClickAllowLocationAccess. unbind clears every field and
 * the click listener, and can run only once.
 */
package com.prividor.android.audio;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class AudioRecordingFragment_ViewBinding implements Unbinder {

  private AudioRecordingFragment target;

  /**
   * Kept so that unbind can detach the click listener from the same view it was attached to.
   */
  private View viewAllowRecordingAccess;

  public AudioRecordingFragment_ViewBinding(final AudioRecordingFragment target, View source) {
    this.target = target;

    View view;
    target._frameLayoutRootView = Utils.findRequiredViewAsType(source, R.id.frameLayout_root_voice_recording, "field '_frameLayoutRootView'", FrameLayout.class);
    target._viewTouchDelegate = Utils.findRequiredView(source, R.id.view_touch_delegate, "field '_viewTouchDelegate'");
    target._frameLayoutRecordingContainer = Utils.findRequiredViewAsType(source, R.id.frameLayout_recording_container, "field '_frameLayoutRecordingContainer'", FrameLayout.class);
    target._textViewTapAndHold = Utils.findRequiredViewAsType(source, R.id.textView_tap_hold_record, "field '_textViewTapAndHold'", TextView.class);
    target._textViewCancelInstructions = Utils.findRequiredViewAsType(source, R.id.textView_cancel_instructions, "field '_textViewCancelInstructions'", TextView.class);
    target._textViewRelease = Utils.findRequiredViewAsType(source, R.id.textView_release_to_cancel, "field '_textViewRelease'", TextView.class);
    target._textViewTimer = Utils.findRequiredViewAsType(source, R.id.textView_capture_timer_center, "field '_textViewTimer'", TextView.class);
    target._viewPulsating = Utils.findRequiredView(source, R.id.view_pulsing, "field '_viewPulsating'");
    target._imageButtonPressAndHold = Utils.findRequiredViewAsType(source, R.id.imageButton_press_hold_record, "field '_imageButtonPressAndHold'", ImageButton.class);
    target._imageButtonPressAndHoldWhite = Utils.findRequiredViewAsType(source, R.id.imageButton_press_hold_white_record, "field '_imageButtonPressAndHoldWhite'", ImageButton.class);
    target._permissionsMessage = Utils.findRequiredViewAsType(source, R.id.permissions_message, "field '_permissionsMessage'", TextView.class);
    target._linearLayoutNoRecordingPermissions = Utils.findRequiredViewAsType(source, R.id.linearLayout_no_audio_recording_permission, "field '_linearLayoutNoRecordingPermissions'", LinearLayout.class);
    // The button is found once, then cast for the field and reused as the click target, so both
    // refer to the same view.
    view = Utils.findRequiredView(source, R.id.button_allow_audio_recording_access, "field '_buttonAllowRecordingAccess' and method 'onClickAllowLocationAccess'");
    target._buttonAllowRecordingAccess = Utils.castView(view, R.id.button_allow_audio_recording_access, "field '_buttonAllowRecordingAccess'", Button.class);
    viewAllowRecordingAccess = view;
    // The debouncing listener filters out repeated clicks that arrive in quick succession, so one
    // tap triggers a single permission request or settings launch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAllowLocationAccess();
      }
    });
  }

  @Override
  public void unbind() {
    AudioRecordingFragment target = this.target;
    // A second call throws, because target was nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._frameLayoutRootView = null;
    target._viewTouchDelegate = null;
    target._frameLayoutRecordingContainer = null;
    target._textViewTapAndHold = null;
    target._textViewCancelInstructions = null;
    target._textViewRelease = null;
    target._textViewTimer = null;
    target._viewPulsating = null;
    target._imageButtonPressAndHold = null;
    target._imageButtonPressAndHoldWhite = null;
    target._permissionsMessage = null;
    target._linearLayoutNoRecordingPermissions = null;
    target._buttonAllowRecordingAccess = null;

    // Removing the listener drops its captured reference to the fragment.
    viewAllowRecordingAccess.setOnClickListener(null);
    viewAllowRecordingAccess = null;
  }
}
