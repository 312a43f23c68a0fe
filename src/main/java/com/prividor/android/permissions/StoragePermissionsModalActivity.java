/*
 * Shows the shared permission modal for external storage access, and is opened through
 * createIntent. Whether storage is permanently denied decides both the texts the base dialog sets
 * up and whether pressing the connect button opens app settings instead of the system request.
 * After that press the base class sets isAskingForPermission. The next onResume then reports 291
 * if storage is granted or -291 if not, and closes the dialog.
 */
package com.prividor.android.permissions;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.core.AccountManager;
import com.prividor.android.R;

/**
 * Modal explaining to the user the app needs access to the storage service
 * for reading and writing to external storage
 */
public class StoragePermissionsModalActivity extends PermissionModalActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, StoragePermissionsModalActivity.class);
    }

    @Override
    protected boolean isDeadState() {
        return AccountManager.getInstance().getPermissionManager().isStoragePermissionPermanentlyDenied(this);
    }

    @Override
    protected void onPrimaryAction() {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        if (pm.isStoragePermissionPermanentlyDenied(StoragePermissionsModalActivity.this)) {
            pm.openAppSettings(StoragePermissionsModalActivity.this);
        } else {
            pm.requestStorage(StoragePermissionsModalActivity.this);
        }
    }

    @Override
    protected void showIcon() {
        iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_folder_black_24dp));
    }

    @Override
    protected void showDeadStateMessage() {
        messageView.setText(R.string.storage_access_message_dead_state);
    }

    @Override
    protected void showPermissionMessage() {
        titleView.setText(R.string.grant_permissions_title);
        messageView.setText(R.string.storage_access_permission_message);
        connectButton.setText(R.string.grant_permissions_allow_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The base class saves this flag in the instance state, so a result is still reported if
        // the activity was recreated while the request or settings screen was open.
        if (isAskingForPermission) {
            if (AccountManager.getInstance().getPermissionManager().hasStorage()) {
                setResult(291);
            } else {
                // The base deny button sets the same -291, so callers cannot tell a press of deny
                // from a request that was not granted.
                setResult(-291);
            }
            dialog.dismiss();
        }
    }
}
