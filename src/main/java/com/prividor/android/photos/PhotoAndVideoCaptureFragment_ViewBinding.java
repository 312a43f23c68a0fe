/*
 * Looks up each child view of a fragment's layout by resource id, stores it in the matching field
 * of the PhotoAndVideoCaptureFragment, and wires ten of them so a click calls a handler method on
 * that fragment. The constructor does all of the binding at once, and unbind later reverses it by
 * clearing those fields and removing the click listeners. The instance holds the fragment and the
 * clickable views between the two calls, so unbind must be called at most once, after
 * construction.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

/**
 * Implements Unbinder so the fragment can keep this object and release its views through unbind
 * when they are no longer needed.
 */
public class PhotoAndVideoCaptureFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the bindings as already
   * released.
   */
  private PhotoAndVideoCaptureFragment target;

  /**
   * Each of these ten fields keeps a view that got a click listener, so unbind can remove that
   * listener even after the fragment's own fields are nulled.
   */
  private View viewMinimizeCamera;

  private View viewMaximizeCamera;

  private View viewPhotoCamera;

  private View viewSwitchCameraButton;

  private View viewVideoCamera;

  private View viewSendPhoto;

  private View viewStartRecording;

  private View viewStopRecording;

  private View viewCancelSend;

  private View viewAllowCameraAccess;

  /**
   * The source is the root view searched for every id, and every lookup is required, so a layout
   * missing any id fails here rather than later with a null field.
   */
  public PhotoAndVideoCaptureFragment_ViewBinding(final PhotoAndVideoCaptureFragment target,
                                          View source) {
    this.target = target;

    // One temporary reused for each clickable view: it is found, cast into the fragment field,
    // saved in a local field, and then given its listener.
    View view;
    // The string argument only describes the field for the error thrown when the id is not found
    // in source.
    target._touchDelegate = Utils.findRequiredView(source, R.id.view_touch_delegate, "field '_touchDelegate'");
    target._viewFlash = Utils.findRequiredView(source, R.id.view_flash, "field '_viewFlash'");
    // findRequiredViewAsType also checks the view's class, so an id bound to a different widget
    // type fails with a descriptive error instead of a ClassCastException elsewhere.
    target._textureView = Utils.findRequiredViewAsType(source, R.id.media_capture_camera_preview, "field '_textureView'", AutoFitTextureView.class);
    target._galleryVideoView = Utils.findRequiredViewAsType(source, R.id.gallery_video_view, "field '_galleryVideoView'", GalleryVideoView.class);
    // The description names both the field and the click handler, because this one view serves
    // both bindings.
    view = Utils.findRequiredView(source, R.id.media_capture_switch_camera_button, "field '_switchCameraButton' and method 'onClickSwitchCameraButton'");
    target._switchCameraButton = Utils.castView(view, R.id.media_capture_switch_camera_button, "field '_switchCameraButton'", ImageButton.class);
    // Saved before the listener is set so unbind can later detach that exact listener.
    viewSwitchCameraButton = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so one quick double tap calls
    // onClickSwitchCameraButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickSwitchCameraButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_minimize, "field '_imageButtonMinimizeCamera' and method 'onClickMinimizeCamera'");
    target._imageButtonMinimizeCamera = Utils.castView(view, R.id.imageButton_minimize, "field '_imageButtonMinimizeCamera'", ImageButton.class);
    viewMinimizeCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickMinimizeCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_maximize, "field '_imageButtonMaximizeCamera' and method 'onClickMaximizeCamera'");
    target._imageButtonMaximizeCamera = Utils.castView(view, R.id.imageButton_maximize, "field '_imageButtonMaximizeCamera'", ImageButton.class);
    viewMaximizeCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickMaximizeCamera();
      }
    });
    // The scrim only needs a field on the fragment, so no local field or listener is kept for it.
    target._viewButtonBarScrim = Utils.findRequiredView(source, R.id.view_button_bar_scrim, "field '_viewButtonBarScrim'");
    view = Utils.findRequiredView(source, R.id.imageButton_video_camera, "field '_imageButtonVideoCamera' and method 'onClickTakeVideoButton'");
    target._imageButtonVideoCamera = Utils.castView(view, R.id.imageButton_video_camera, "field '_imageButtonVideoCamera'", ImageButton.class);
    viewVideoCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickTakeVideoButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_send_photo, "field '_imageButtonSendPhoto' and method 'onClickSendPhotoButton'");
    target._imageButtonSendPhoto = Utils.castView(view, R.id.imageButton_send_photo, "field '_imageButtonSendPhoto'", ImageButton.class);
    viewSendPhoto = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickSendPhotoButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_start_recording, "field '_imageButtonStartRecording' and method 'onClickStartRecordingButton'");
    target._imageButtonStartRecording = Utils.castView(view, R.id.imageButton_start_recording, "field '_imageButtonStartRecording'", ImageButton.class);
    viewStartRecording = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickStartRecordingButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_stop_recording, "field '_imageButtonStopRecording' and method 'onClickStopRecordingButton'");
    target._imageButtonStopRecording = Utils.castView(view, R.id.imageButton_stop_recording, "field '_imageButtonStopRecording'", ImageButton.class);
    viewStopRecording = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickStopRecordingButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_photo_camera, "field '_imageButtonPhotoCamera' and method 'onClickTakePhotoButton'");
    target._imageButtonPhotoCamera = Utils.castView(view, R.id.imageButton_photo_camera, "field '_imageButtonPhotoCamera'", ImageButton.class);
    viewPhotoCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickTakePhotoButton();
      }
    });
    // The capture timer is display only and gets no click handling.
    target._textViewCaptureTimer = Utils.findRequiredViewAsType(source, R.id.media_capture_timer, "field '_textViewCaptureTimer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.textView_cancel_video_send, "field '_textViewCancelSend' and method 'onClickCancelSendButton'");
    target._textViewCancelSend = Utils.castView(view, R.id.textView_cancel_video_send, "field '_textViewCancelSend'", TextView.class);
    viewCancelSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickCancelSendButton();
      }
    });
    // The progress bar, error layout, permissions message and no-access layout below are bound as
    // plain fields with no listeners.
    target._viewVideoProgressBar = Utils.findRequiredView(source, R.id.view_video_progress_bar, "field '_viewVideoProgressBar'");
    target._linearLayoutCameraSetUpError = Utils.findRequiredViewAsType(source, R.id.linearLayout_error_setup_camera, "field '_linearLayoutCameraSetUpError'", LinearLayout.class);
    target._permissionsMessage = Utils.findRequiredViewAsType(source, R.id.permissions_message, "field '_permissionsMessage'", TextView.class);
    target._linearLayoutNoCameraAccess = Utils.findRequiredViewAsType(source, R.id.linearLayout_no_camera_permission, "field '_linearLayoutNoCameraAccess'", LinearLayout.class);
    // The allow-access button is the last of the ten clickable views, matching the last field that
    // unbind clears.
    view = Utils.findRequiredView(source, R.id.button_allow_camera_access, "field '_buttonAllowCameraAccess' and method 'onClickAllowCameraAccess'");
    target._buttonAllowCameraAccess = Utils.castView(view, R.id.button_allow_camera_access, "field '_buttonAllowCameraAccess'", Button.class);
    viewAllowCameraAccess = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickAllowCameraAccess();
      }
    });
  }

  /**
   * Releases everything the constructor bound: it nulls each fragment field, then detaches and
   * forgets each saved listener view.
   */
  @Override
  public void unbind() {
    PhotoAndVideoCaptureFragment target = this.target;
    // A second call finds target already null and throws, so double unbinding is reported instead
    // of ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched, so an exception partway through still leaves this
    // binding marked as released.
    this.target = null;

    // Nulling these fields leaves the fragment with no references to the layout's views.
    target._touchDelegate = null;
    target._viewFlash = null;
    target._textureView = null;
    target._galleryVideoView = null;
    target._switchCameraButton = null;
    target._imageButtonMinimizeCamera = null;
    target._imageButtonMaximizeCamera = null;
    target._viewButtonBarScrim = null;
    target._imageButtonVideoCamera = null;
    target._imageButtonSendPhoto = null;
    target._imageButtonStartRecording = null;
    target._imageButtonStopRecording = null;
    target._imageButtonPhotoCamera = null;
    target._textViewCaptureTimer = null;
    target._textViewCancelSend = null;
    target._viewVideoProgressBar = null;
    target._linearLayoutCameraSetUpError = null;
    target._permissionsMessage = null;
    target._linearLayoutNoCameraAccess = null;
    target._buttonAllowCameraAccess = null;

    // Removing each listener drops the anonymous listener's reference to the fragment, so views
    // that outlive this binding no longer call back into it.
    viewSwitchCameraButton.setOnClickListener(null);
    viewSwitchCameraButton = null;
    viewMinimizeCamera.setOnClickListener(null);
    viewMinimizeCamera = null;
    viewMaximizeCamera.setOnClickListener(null);
    viewMaximizeCamera = null;
    viewVideoCamera.setOnClickListener(null);
    viewVideoCamera = null;
    viewSendPhoto.setOnClickListener(null);
    viewSendPhoto = null;
    viewStartRecording.setOnClickListener(null);
    viewStartRecording = null;
    viewStopRecording.setOnClickListener(null);
    viewStopRecording = null;
    viewPhotoCamera.setOnClickListener(null);
    viewPhotoCamera = null;
    viewCancelSend.setOnClickListener(null);
    viewCancelSend = null;
    viewAllowCameraAccess.setOnClickListener(null);
    viewAllowCameraAccess = null;
  }
}
