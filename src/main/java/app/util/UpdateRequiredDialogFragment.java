/*
 * Shows a dialog that can't be canceled, whose one button opens this app's page in a store app.
 * When no activity handles the store URI, it opens the store's web page instead.
 */
package app.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

/**
 * Tells the user that the server no longer accepts this version; its button opens the app's
 * store page.
 */
public class UpdateRequiredDialogFragment extends DialogFragment {

    public static final String TAG = "UpdateRequiredDialogFragment";

    public static UpdateRequiredDialogFragment newInstance() {
        UpdateRequiredDialogFragment fragment = new UpdateRequiredDialogFragment();
        // Back presses and touches outside don't close the dialog, so the button is the only way
        // out.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setPositiveButton(R.string.update_required_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name comes from the running context, so the link names this
                        // app under whatever id it is installed.
                        String packageName = requireContext().getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .create();
    }
}
