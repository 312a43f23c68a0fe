/*
 * Connects the photo editor's confirm and cancel buttons to the activity. The constructor looks up
 * both buttons in the given root view and stores them in the activity's fields. It also sends
 * their clicks to onClickConfirmButton and onClickCancelButton. unbind reverses all of this once,
 * and it fails if it is called again.
 */
package com.prividor.android.profile;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EditProfilePhotoActivity_ViewBinding implements Unbinder {
  private EditProfilePhotoActivity target;

  private View viewConfirm;

  private View viewCancel;

  public EditProfilePhotoActivity_ViewBinding(final EditProfilePhotoActivity target,
      View source) {
    this.target = target;

    View view;
    // If the layout lacks this id, this throws with the quoted description, so a broken layout
    // fails at bind time and not on the first tap.
    view = Utils.findRequiredView(source, R.id.profile_photo_button_confirm, "field '_confirmButton' and method 'onClickConfirmButton'");
    target._confirmButton = Utils.castView(view, R.id.profile_photo_button_confirm, "field '_confirmButton'", Button.class);
    viewConfirm = view;
    // The debouncing listener drops a second tap that arrives right after the first, so confirm
    // cannot save and finish twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfirmButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_photo_button_cancel, "field 'profile_photo_button_cancel' and method 'onClickCancelButton'");
    target.profile_photo_button_cancel = Utils.castView(view, R.id.profile_photo_button_cancel, "field 'profile_photo_button_cancel'", Button.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancelButton();
      }
    });
  }

  @Override
  public void unbind() {
    EditProfilePhotoActivity target = this.target;
    // The target field doubles as the bound flag: a null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._confirmButton = null;
    target.profile_photo_button_cancel = null;

    // The listeners are removed because each anonymous listener holds the activity, and the
    // buttons could otherwise keep it reachable.
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
