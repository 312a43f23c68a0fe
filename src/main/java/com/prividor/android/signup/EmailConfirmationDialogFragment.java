package com.prividor.android.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.core.AppLogger;
import app.events.EmailConfirmedEvent;
import app.events.EmailDeniedEvent;

/**
 * Asks the user to confirm an e-mail address. Confirm posts EmailConfirmedEvent and deny posts EmailDeniedEvent.
 */
public class EmailConfirmationDialogFragment extends DialogFragment {

    private String emailAddress;

    private boolean answered;

    public static EmailConfirmationDialogFragment newInstance(String emailAddress) {

        EmailConfirmationDialogFragment result = new EmailConfirmationDialogFragment();

        Bundle args = new Bundle();
        // Stored as a CharSequence but read back with getString under the same key.
        args.putCharSequence("emailAddress", emailAddress);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The key matches the one written in newInstance and in onSaveInstanceState.
        emailAddress = args.getString("emailAddress");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_signup_email_confirmation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.signin_confirmation_title)
                .setMessage(emailAddress)
                .setNegativeButton(R.string.signin_confirmation_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        answered = true;
                        // send the deny marker
                        AccountManager.getInstance().getEventBus().post(new EmailDeniedEvent());
                    }
                })
                .setPositiveButton(R.string.signin_confirmation_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        answered = true;
                        AppLogger.logInfo("EmailConfirmationDialogFragment", "Email accepted by user");
                        // send the confirm marker
                        AccountManager.getInstance().getEventBus().post(new EmailConfirmedEvent());
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A button press also dismisses the dialog, so EmailDeniedEvent is posted here only when the
        // dialog is dismissed without an answer, and not merely torn down for a configuration
        // change.
        if (!answered && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            AccountManager.getInstance().getEventBus().post(new EmailDeniedEvent());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads.
        outState.putString("emailAddress", this.emailAddress);
        super.onSaveInstanceState(outState);
    }

}
