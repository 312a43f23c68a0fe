/*
 * Shows the permission modal for contacts access, using the account's permission manager to decide
 * its state and action. When the contacts permission state has changed, the modal is in its dead
 * state and its main button opens app settings; otherwise the button requests the permission.
 * After a request, onResume reports the outcome to the caller and closes the dialog.
 */
package com.prividor.android.contacts;

import com.prividor.android.R;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.PermissionModalActivity;

import app.core.AccountManager;

public class ContactsPermissionModalActivity extends PermissionModalActivity
{

    @Override
    protected boolean isDeadState()
    {
        return AccountManager.getInstance().getPermissionManager().isContactsStateChanged(this);
    }

    @Override
    protected void onPrimaryAction()
    {
        PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
        if (permissionManager.isContactsStateChanged(this))
        {
            permissionManager.openAppSettings(this);
        }
        else
        {
            permissionManager.requestContacts(this);
        }
    }

    /**
     * Left empty, so these steps draw no icon and no permission message.
     */
    @Override
    protected void showIcon()
    {

    }

    @Override
    protected void showPermissionMessage()
    {

    }

    @Override
    protected void showDeadStateMessage()
    {
        messageView.setText(R.string.contactsPermissionModalActivity_dead_state_message);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (isAskingForPermission)
        {
            // 291 when contacts access was granted, -291 otherwise
            if (AccountManager.getInstance().getPermissionManager().hasAnyContactsPermission())
            {
                setResult(291);
            }
            else
            {
                setResult(-291);
            }
            dialog.dismiss();
        }
    }
}
