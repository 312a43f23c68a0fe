/*
 * Shows the shared permission modal for coarse location, which the app needs to find BLE
 * peripherals. The base dialog calls isDeadState once while setting up its views, to choose
 * between the dead-state text and showPermissionMessage. Pressing the connect button runs
 * onPrimaryAction and then sets isAskingForPermission. When the user returns from the system
 * request or from the settings screen, onResume reads that flag, reports 291 or -291 and closes
 * the dialog.
 */
package com.prividor.android.permissions;

import androidx.core.content.ContextCompat;

import app.core.AccountManager;
import com.prividor.android.R;

/**
 * Modal explaining to the user the app needs access to the location service
 * for finding BLE peripherals.
 */
public class BluetoothLePermissionModalActivity extends PermissionModalActivity {

    @Override
    protected boolean isDeadState() {
        return AccountManager.getInstance().getPermissionManager().isCoarseLocationStateChanged(this);
    }

    @Override
    protected void onPrimaryAction() {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        // The state is read again when the button is pressed rather than reused from setup, so the
        // choice between settings and a new request follows the current state.
        if (pm.isCoarseLocationStateChanged(BluetoothLePermissionModalActivity.this)) {
            pm.openAppSettings(BluetoothLePermissionModalActivity.this);
        } else {
            pm.requestLocation(BluetoothLePermissionModalActivity.this);
        }
    }

    @Override
    protected void showIcon() {
        iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_location_medium_gray_74dp));
    }

    @Override
    protected void showDeadStateMessage() {
        messageView.setText(R.string.bluetoothle_location_permissions_dead_state_message);
    }

    @Override
    protected void showPermissionMessage() {
        titleView.setText(R.string.grant_permissions_title);
        messageView.setText(R.string.bluetoothle_location_permissions_message);
        connectButton.setText(R.string.grant_permissions_allow_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAskingForPermission) {
            if (AccountManager.getInstance().getPermissionManager().hasLocation()) {
                setResult(291);
            } else {
                setResult(-291);
            }
            dialog.dismiss();
        }
    }
}
