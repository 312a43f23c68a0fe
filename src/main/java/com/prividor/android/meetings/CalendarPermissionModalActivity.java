/*
 * Adapts the permission modal for calendar access by supplying the calendar icon and texts. Its
 * primary action requests the permission, or opens app settings once the permission helper reports
 * that the calendar state has changed.
 */
package com.prividor.android.meetings;

import androidx.core.content.ContextCompat;

import app.core.AccountManager;

import com.prividor.android.R;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.PermissionModalActivity;

public class CalendarPermissionModalActivity extends PermissionModalActivity {

    /**
     * @return true if the calendar permission is in the dead state, otherwise false
     */
    @Override
    protected boolean isDeadState() {
        return AccountManager.getInstance().getPermissionManager().isCalendarStateChanged(this);
    }

    /**
     * Re-requests access to Calendar (if not in deadstate) or takes user to app settings if in deadstate
     */
    @Override
    protected void onPrimaryAction() {
        PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
        if (permissionHelper.isCalendarStateChanged(this)) { // deadstate
            permissionHelper.openAppSettings(this);
        } else { // set permission
            permissionHelper.requestCalendar(this);
        }
    }

    @Override
    protected void showIcon() {
        iconView.setImageDrawable( ContextCompat.getDrawable( this, R.drawable.contacts_calendar ) );
    }

    @Override
    protected void showDeadStateMessage() {
        // The dead-state text and the permission message reuse string resources shared with the
        // contacts dialog.
        messageView.setText( R.string.contactsPermissionModalActivity_dead_state_message );
    }

    @Override
    protected void showPermissionMessage() {
        titleView.setText( R.string.calendarPermissionModalActivity_title );
        messageView.setText( R.string.contactsAndCalendarPermissionModalActivity_message );
        connectButton.setText( R.string.calendarPermissionModalActivity_allow_button );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a request, resuming reports the outcome as result code 291 when calendar read
        // access is now held and -291 otherwise, then dismisses the dialog.
        if (isAskingForPermission) {
            PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
            if (permissionHelper.hasReadCalendar()) {
                this.setResult( 291 );
            } else {
                this.setResult( -291 );
            }
            dialog.dismiss();
        }
    }
}
