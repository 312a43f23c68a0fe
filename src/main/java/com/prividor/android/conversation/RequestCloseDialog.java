/*
 * Builds a confirmation for closing a request, whose positive button posts an event through an
 * event bus fetched lazily from AccountManager.
 */
package com.prividor.android.conversation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.CloseRequestEvent;

import de.greenrobot.event.EventBus;

/**
 * Confirmation for closing a request. The done listener hands a new CloseRequestEvent to the
 * account's event bus. The cancel listener is empty, so nothing is sent from it.
 */
public class RequestCloseDialog extends DialogFragment {
    private AlertDialog dialog;
    private EventBus eventBus;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.request_close_dialog_title));
        // setMessage takes the resource id directly, while the title goes through getString; both
        // show the resource's text.
        builder.setMessage(R.string.request_close_dialog_desc);
        builder.setPositiveButton(R.string.request_done_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestCloseDialog.this.getEventBus().post(new CloseRequestEvent());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Kept in a field as well as returned; nothing else in this class reads the field.
        this.dialog = builder.create();
        return this.dialog;
    }

    /**
     * Looked up on the first Done click and reused after that.
     */
    private EventBus getEventBus() {
        if (this.eventBus == null) {
            this.eventBus = AccountManager.getInstance().getEventBus();
        }
        return this.eventBus;
    }
}
