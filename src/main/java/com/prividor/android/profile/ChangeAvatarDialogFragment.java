/*
 * Shows the avatar action dialog. Each chosen item is turned into a start-for-result on a
 * requesting fragment, through an ImageService launcher, or into an event. Item positions decide
 * the action, so the items array and the branches in onItemChosen must keep the same order.
 */
package com.prividor.android.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.photos.ImageService;

import app.core.AccountManager;
import app.media.error.RemoveProfilePhotoEvent;

/**
 * Offers to take a profile photo, to choose one, or, when there is one, to remove it. The camera
 * and the picker answer the fragment that opened the dialog (its target, else its parent), with
 * request codes 11 and 7; a removal is posted as a {@link RemoveProfilePhotoEvent}.
 */
public class ChangeAvatarDialogFragment extends DialogFragment {
    public static final String TAG = ChangeAvatarDialogFragment.class.getSimpleName();
    private static final String ARG_PHOTO = "photo";

    /**
     * Only the photo string is stored in the arguments.
     */
    public static ChangeAvatarDialogFragment newInstance(Fragment fragment, String photo) {
        ChangeAvatarDialogFragment dialogFragment = new ChangeAvatarDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO, photo);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Whether a removal is offered depends on the current contact's avatar url at the moment
        // the dialog is built, not on the photo argument.
        boolean hasPhoto = AccountManager.getInstance().requireAccountData().getCurrentContact().getAvatarUrl() != null;
        // Order matters: take photo is at 0, choose photo at 1 and remove at 2. The remove item
        // exists only when there is an avatar.
        String[] items = hasPhoto
                ? new String[] {getString(R.string.change_avatar_take_photo), getString(R.string.change_avatar_choose_photo),
                        getString(R.string.change_avatar_remove_photo)}
                : new String[] {getString(R.string.change_avatar_take_photo), getString(R.string.change_avatar_choose_photo)};
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.change_avatar_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemChosen(which);
                    }
                })
                .create();
    }

    private void onItemChosen(int which) {
        // The requester is resolved when an item is tapped, not when the dialog is created.
        final Fragment requester = getTargetFragment() != null ? getTargetFragment() : getParentFragment();
        ImageService.ActivityLauncher launcher = new ImageService.ActivityLauncher() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                // With no target and no parent, the launch is silently dropped instead of failing.
                if (requester != null) {
                    requester.startActivityForResult(intent, requestCode);
                }
            }
        };
        // Index 0 is the take-photo item and index 1 is the choose-photo item. The else branch can
        // only be reached through the remove item, since that item is added only when an avatar
        // exists.
        if (which == 0) {
            ImageService.launchPendingIntent(launcher);
        } else if (which == 1) {
            ImageService.pickImage(launcher);
        } else {
            // The removal is only posted on the account's event bus. Whatever listens there does
            // the work.
            AccountManager.getInstance().getEventBus().post(new RemoveProfilePhotoEvent());
        }
    }
}
