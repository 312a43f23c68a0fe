/*
 * Shows a tap-to-choose list of actions for a message that failed to send, and routes the chosen
 * index to the listener. newInstance puts the message id and group flag into the arguments, and
 * onCreate reads them back. onCreateDialog loads the message from account data and picks one of
 * four option arrays by group flag and text type. The click handler then maps the index onto
 * retry, retry all, copy or delete.
 */
package com.prividor.android.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model2.MessageInfo;

/**
 * Action menu for a message that failed to send. The listener must be the object returned by getTargetFragment().
 */
public class FailedMessageMenuDialog extends DialogFragment {
    /**
     * Adds the retry-all entry to the menu; it is restored from the arguments in onCreate.
     */
    private boolean isGroup;
    private FailedMessageListener listener;
    private long messageId;

    public interface FailedMessageListener {
        void onCopyText(MessageInfo messageInfo);

        void onDelete(long messageId);

        void onRetry(MessageInfo messageInfo);

        void onRetryAll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is also saved here, although onCreate takes it from the arguments bundle.
        outState.putLong("messageId", this.messageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message must exist in account data: its type decides the menu, and the retry and
        // copy callbacks receive it.
        final MessageInfo message = AccountManager.getInstance().requireAccountData().getMessageById(this.messageId);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.conversation_retry_dialog_title).setItems(getMenuResId(message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The available options depend on the menu chosen in getMenuResId
                switch (which) {
                    case 0:
                        FailedMessageMenuDialog.this.listener.onRetry(message);
                        return;
                    // Index 1 is retry all in both group menus, copy in the single text menu and
                    // delete in the single non-text menu.
                    case 1:
                        if (FailedMessageMenuDialog.this.isGroup) {
                            FailedMessageMenuDialog.this.listener.onRetryAll();
                            return;
                        } else if (message.isText() || message.isUserMessage()) {
                            FailedMessageMenuDialog.this.listener.onCopyText(message);
                            return;
                        } else {
                            FailedMessageMenuDialog.this.listener.onDelete(FailedMessageMenuDialog.this.messageId);
                            return;
                        }
                    // Index 2 is copy in the group text menu, and delete in both the group
                    // non-text menu and the single text menu.
                    case 2:
                        if (FailedMessageMenuDialog.this.isGroup && (message.isText() || message.isUserMessage())) {
                            FailedMessageMenuDialog.this.listener.onCopyText(message);
                            return;
                        } else {
                            FailedMessageMenuDialog.this.listener.onDelete(FailedMessageMenuDialog.this.messageId);
                            return;
                        }
                    // Only the group text menu has a fourth item.
                    case 3:
                        FailedMessageMenuDialog.this.listener.onDelete(FailedMessageMenuDialog.this.messageId);
                        return;
                    default:
                        return;
                }
            }
        }).create();
        // Touching outside closes the dialog without calling any listener method.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static FailedMessageMenuDialog newInstance(long messageId, boolean isGroup) {
        FailedMessageMenuDialog dialog = new FailedMessageMenuDialog();
        // The fields are set directly for immediate use and are also kept in the arguments, which
        // survive recreation.
        dialog.messageId = messageId;
        dialog.isGroup = isGroup;
        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putBoolean("isGroup", isGroup);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.messageId = getArguments().getLong("messageId");
        this.isGroup = getArguments().getBoolean("isGroup");
    }

    /**
     * The click handler assumes these item orders: group text is retry, retry all, copy, delete;
     * group other is retry, retry all, delete; single text is retry, copy, delete; single other is
     * retry, delete.
     */
    private int getMenuResId(MessageInfo message) {
        if (this.isGroup) {
            if (message.isText() || message.isUserMessage()) {
                return R.array.failed_text_message_multiple_menu_options;
            }
            return R.array.failed_message_multiple_menu_options;
        } else if (message.isText() || message.isUserMessage()) {
            return R.array.failed_text_message_menu_options;
        } else {
            return R.array.failed_message_menu_options;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Whatever getTargetFragment() returns must implement FailedMessageListener, or this cast throws
        // ClassCastException.
        this.listener = (FailedMessageListener) getTargetFragment();
    }
}
