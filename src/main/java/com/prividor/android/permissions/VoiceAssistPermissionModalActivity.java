package com.prividor.android.permissions;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.core.AccountManager;
import com.prividor.android.R;

/**
 * Modal asking the user for the permission needed by the voice assist feature.
 */
public class VoiceAssistPermissionModalActivity extends PermissionModalActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, VoiceAssistPermissionModalActivity.class);
    }

    @Override
    protected boolean isDeadState() {
        // Microphone, storage and phone are tested here, in onPrimaryAction and in onResume. All three
        // must name the same permission, or the state shown, the request made and the result
        // reported disagree.
        return AccountManager.getInstance().getPermissionManager().isAudioStoragePhoneStateChanged(this);
    }

    @Override
    protected void onPrimaryAction() {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        if (pm.isAudioStoragePhoneStateChanged(VoiceAssistPermissionModalActivity.this)) {
            pm.openAppSettings(VoiceAssistPermissionModalActivity.this);
        } else {
            pm.requestStorageAudioPhone(VoiceAssistPermissionModalActivity.this);
        }
    }

    @Override
    protected void showIcon() {
        iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_voice_grey_74px));
    }

    @Override
    protected void showDeadStateMessage() {
        messageView.setText(R.string.voice_assist_permissions_dead_state_message);
    }

    @Override
    protected void showPermissionMessage() {
        titleView.setText(R.string.grant_permissions_title);
        messageView.setText(R.string.voice_assist_permissions_message);
        connectButton.setText(R.string.grant_permissions_allow_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume after a click ends the modal, so returning from app info without granting
        // reports -291 rather than showing the modal again.
        if (isAskingForPermission) {
            if (AccountManager.getInstance().getPermissionManager().hasMicrophoneStoragePhone()) {
                setResult(291);
            } else {
                setResult(-291);
            }
            dialog.dismiss();
        }
    }
}
