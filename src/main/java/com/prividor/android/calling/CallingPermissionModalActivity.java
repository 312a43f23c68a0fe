/*
 * Adapts the shared permission modal to the call-phone permission. isDeadState answers with the
 * permission manager's check of whether the call-phone state has changed. The primary button then
 * opens app settings when that check is true and requests the permission otherwise. After a
 * request, onResume reports the outcome as result code 291 when the permission is held and -291
 * when it is not, then dismisses the dialog.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.content.Intent;

import app.core.AccountManager;

import com.prividor.android.R;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.PermissionModalActivity;

public class CallingPermissionModalActivity extends PermissionModalActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, CallingPermissionModalActivity.class);
  }

  @Override
  protected boolean isDeadState() {
    return AccountManager.getInstance().getPermissionManager().isCallPhoneStateChanged(this);
  }

  @Override
  protected void onPrimaryAction() {
    PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();

    // Branches on the same check as isDeadState, so the button's action agrees with the dead-state
    // answer.
    if (permissionManager.isCallPhoneStateChanged(this)) {
      permissionManager.openAppSettings(this);
    } else {
      permissionManager.requestCallPhone(this);
    }
  }

  @Override
  protected void showIcon() {
    androidx.vectordrawable.graphics.drawable.VectorDrawableCompat drawable = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_call_medium_dark_gray_76dp, null);
    iconView.setImageDrawable(drawable);
  }


  @Override
  protected void showDeadStateMessage() {
    messageView.setText(R.string.callingPermissionModalActivity_dead_state_message);
  }

  /**
   * This shows the dead-state title and message and labels the button for app info, which matches
   * the settings route that onPrimaryAction takes in that state.
   */
  @Override protected void showPermissionMessage() {
    titleView.setText(R.string.permissions_modal_dead_state_title);
    showDeadStateMessage();
    connectButton.setText(R.string.open_app_info);
  }

  @Override protected void onResume() {
    super.onResume();

    // The result is only set while a request is outstanding. hasCallPhone is read again here so
    // that the caller's result reflects the current grant.
    if (isAskingForPermission) {
      if (AccountManager.getInstance().getPermissionManager().hasCallPhone()) {
        setResult(291);
      } else {
        setResult(-291);
      }
      dialog.dismiss();
    }
  }
}
