/*
 * Permission modal for VoIP calling that always runs in its dead state: it shows a call icon and
 * the dead-state title and message, and its button opens the app's system settings. When the
 * screen resumes while isAskingForPermission is set, it sets result 291 if microphone and phone
 * access are both held, or -291 otherwise, and then dismisses the dialog.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.prividor.android.R;
import com.prividor.android.permissions.PermissionModalActivity;

import app.core.AccountManager;

public class VoipCallingPermissionModalActivity extends PermissionModalActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, VoipCallingPermissionModalActivity.class);
  }

  @Override
  protected boolean isDeadState() {
    return true;
  }

  @Override
  protected void showIcon() {
    Resources resources = getResources();
    Drawable icon = VectorDrawableCompat.create(resources, R.drawable.ic_call_medium_dark_gray_76dp, null);
    iconView.setImageDrawable(icon);
  }

  @Override
  protected void showDeadStateMessage() {
    messageView.setText(R.string.voipCallingPermissionModalActivity_dead_state_message);
  }

  @Override
  protected void showPermissionMessage() {
    titleView.setText(R.string.permissions_modal_dead_state_title);
    showDeadStateMessage();
    connectButton.setText(R.string.open_app_info);
  }

  @Override
  protected void onPrimaryAction() {
    AccountManager.getInstance().getPermissionManager().openAppSettings(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checked on resume because the button leaves the app for settings, so returning here is the
    // point at which grants are read again.
    if (isAskingForPermission) {
      if (AccountManager.getInstance().getPermissionManager().hasMicrophoneAndPhone()) {
        setResult(291);
      } else {
        setResult(-291);
      }
      dialog.dismiss();
    }
  }
}
