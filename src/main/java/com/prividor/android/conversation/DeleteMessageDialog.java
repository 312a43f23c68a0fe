/*
 * Shows a confirmation dialog and, on the delete button, posts a DeleteMessageEvent on the account
 * event bus for its subscribers; the dialog itself deletes nothing.
 */
package com.prividor.android.conversation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.DeleteMessageEvent;
import app.model2.MessageInfo;
import de.greenrobot.event.EventBus;

/**
 * Asks for confirmation before a message is deleted. setMessage must be called before the delete
 * button is pressed; otherwise the posted DeleteMessageEvent carries null.
 */
public class DeleteMessageDialog extends DialogFragment {
    private AlertDialog dialog;
    private EventBus eventBus;
    private MessageInfo message;

    /**
     * Looked up lazily on first use and then reused for the fragment's lifetime.
     */
    private EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = AccountManager.getInstance().getEventBus();
        }
        return eventBus;
    }

    public void setMessage(MessageInfo message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.message_delete_confirmation));
        // The message field is read when the button is clicked, not when the dialog is built, so a
        // setMessage call made after creation still takes effect.
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // post a delete request for this message
                getEventBus().post(new DeleteMessageEvent(message));
            }
        });

        // Cancel does nothing beyond the dismissal AlertDialog applies to its buttons.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Kept in a field as well as returned to the fragment framework.
        dialog = builder.create();
        return dialog;
    }
}
