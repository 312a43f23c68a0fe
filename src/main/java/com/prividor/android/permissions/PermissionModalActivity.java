package com.prividor.android.permissions;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.activity.InviteDialogActivity;

/**
 * Base class for modals explaining to the user the app needs access to a service
 * or device capability like the microphone.
 */
public abstract class PermissionModalActivity extends InviteDialogActivity {

    protected ImageView iconView;

    protected Button connectButton;

    protected Button denyButton;

    protected TextView titleView;

    protected TextView messageView;

    /**
     * Set once the primary button is clicked. Subclasses' onResume then reports the permission
     * result and dismisses. Kept across recreation.
     */
    protected boolean isAskingForPermission;

    @Override
    protected void setupViews() {
        iconView = dialog.findViewById(R.id.dialog_icon);
        connectButton = dialog.findViewById(R.id.button_connect);
        denyButton = dialog.findViewById(R.id.button_deny);
        titleView = dialog.findViewById(R.id.dialog_permissions_title);
        messageView = dialog.findViewById(R.id.dialog_permissions_message);

        showIcon();

        // The dead-state title and button text are set here. Subclasses supply only the message.
        if (isDeadState()) {
            titleView.setText(R.string.permissions_modal_dead_state_title);
            connectButton.setText(R.string.open_app_info);
            showDeadStateMessage();
        } else {
            showPermissionMessage();
        }
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt or app info screen pauses this activity. The flag is set before the
                // activity resumes, so the next onResume reads the outcome.
                PermissionModalActivity.this.onPrimaryAction();
                PermissionModalActivity.this.isAskingForPermission = true;
            }
        });
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -291 is the same code subclasses report when the permission is missing, so
                // callers cannot tell a refusal here from a denial in the prompt.
                setResult(-291);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag after recreation. On a fresh start it stays false, so the first
        // onResume reports nothing.
        if (savedInstanceState != null) {
            isAskingForPermission = savedInstanceState.getBoolean(PermissionModalActivity.EXTRA_IS_ASKING_FOR_PERMISSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PermissionModalActivity.EXTRA_IS_ASKING_FOR_PERMISSION, isAskingForPermission);
    }

    // ------------------------------------------------------------------------------------------
    // Abstract methods to be implemented
    // ------------------------------------------------------------------------------------------

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_permission;
    }

    /**
     * @return True if the user has denied already the permission, false otherwise.
     */
    protected abstract boolean isDeadState();

    /**
     * Method called when the user clicks on the primary action.
     */
    protected abstract void onPrimaryAction();

    /**
     * Set the icon for the modal
     */
    protected abstract void showIcon();

    /**
     * Show the modal text message
     */
    protected abstract void showPermissionMessage();

    /**
     * Show the "dead" state text message
     */
    protected abstract void showDeadStateMessage();

    // ------------------------------------------------------------------------------------------
    // Static constants
    // ------------------------------------------------------------------------------------------

    /**
     * Key for whether or not it's asking for a permission.
     */
    protected final static String EXTRA_IS_ASKING_FOR_PERMISSION = "com.prividor.android.permissions.PermissionModalActivity.EXTRA_IS_ASKING_FOR_PERMISSION";
}
