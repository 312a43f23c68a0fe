/*
 * Shows the shared permission modal for camera and storage access, and is opened through
 * createIntent. isCameraStorageStateChanged selects the dead-state text during setup. When the
 * button is pressed, it also decides whether app settings open or the permissions are requested.
 * Once a request has started, onResume reports 291 if both camera and storage are granted and -291
 * otherwise, then dismisses the dialog.
 */
package com.prividor.android.permissions;

import android.content.Context;
import android.content.Intent;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.core.AccountManager;
import com.prividor.android.R;

public class StillCameraPermissionModalActivity extends PermissionModalActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, StillCameraPermissionModalActivity.class);
    }

    @Override
    protected boolean isDeadState() {
        return AccountManager.getInstance().getPermissionManager().isCameraStorageStateChanged(this);
    }

    @Override
    protected void onPrimaryAction() {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        if (pm.isCameraStorageStateChanged(StillCameraPermissionModalActivity.this)) {
            pm.openAppSettings(StillCameraPermissionModalActivity.this);
        } else {
            pm.requestCameraAndStorage(StillCameraPermissionModalActivity.this);
        }
    }

    @Override
    protected void showIcon() {
        // The vector icon is inflated with a null theme, so no theme attributes are resolved.
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_photo_camera_medium_gray_76dp, null);
        iconView.setImageDrawable(icon);
    }

    @Override
    protected void showPermissionMessage() {
    }

    @Override
    protected void showDeadStateMessage() {
        messageView.setText(R.string.camera_permissions_modal_dead_state_message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is false on the first resume after creation unless it was restored from saved
        // state, so the modal stays open until the connect button has been pressed.
        if (isAskingForPermission) {
            if (AccountManager.getInstance().getPermissionManager().hasCameraAndStorage()) {
                setResult(291);
            } else {
                setResult(-291);
            }
            dialog.dismiss();
        }
    }
}
