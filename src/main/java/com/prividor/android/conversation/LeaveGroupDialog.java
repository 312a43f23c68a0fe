/*
 * Builds the leave-group confirmation and, when Leave is chosen, posts an event through an event
 * bus taken lazily from AccountManager.
 */
package com.prividor.android.conversation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.LeaveGroupEvent;

import de.greenrobot.event.EventBus;

/**
 * Asks whether to leave a group and names the person the request was transferred to. Leave hands a
 * new LeaveGroupEvent to the event bus. Stay has an empty listener and sends nothing.
 */
public class LeaveGroupDialog extends DialogFragment {
    private AlertDialog dialog;
    private EventBus eventBus;
    /**
     * Formatted into the message text, so it must be set before the dialog is created; it is kept
     * in neither the arguments nor the saved state, so a recreated fragment has it null.
     */
    private String transferredToName;

    public void setTransferredToName(String transferredToName) {
        this.transferredToName = transferredToName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.leave_group_title_text));
        // A null name is formatted as the literal text null.
        builder.setMessage(getString(R.string.request_transfered_to_text, transferredToName));
        builder.setPositiveButton(R.string.leave_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LeaveGroupDialog.this.getEventBus().post(new LeaveGroupEvent());
            }
        });
        builder.setNegativeButton(R.string.stay_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        this.dialog = builder.create();
        return this.dialog;
    }

    /**
     * Fetched from AccountManager on first use and cached for the rest of this fragment's
     * lifetime.
     */
    private EventBus getEventBus() {
        if (this.eventBus == null) {
            this.eventBus = AccountManager.getInstance().getEventBus();
        }
        return this.eventBus;
    }
}
