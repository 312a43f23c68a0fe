/*
 * Shows a bulletin in a popup dialog with a call-to-action button and two close buttons.
 * newInstance packs the bulletin into arguments and records the fragment as currentInstance.
 * onCreateDialog inflates the bulletin layout, binds it and sets the static showing flag. The CTA
 * and both close buttons record a view marker through BulletinReadMarker. Dismissal clears
 * showing, notifies the DismissListener once and clears currentInstance. showInManager adds the
 * fragment without a container, so it appears only as a dialog.
 */
package com.prividor.android.bulletins;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;

import app.core.AppLogger;
import app.model2.BulletinInfo;

public class BulletinDialogFragment extends DialogFragment {
    public static final String TAG = BulletinDialogFragment.class.getSimpleName();

    /**
     * Static, so only one fragment is tracked; each newInstance call replaces the previous
     * reference.
     */
    static BulletinDialogFragment currentInstance;
    /**
     * Volatile so callers of isShowing on other threads see the latest value.
     */
    private static volatile boolean showing = false;

    BulletinInfo bulletin;
    Dialog dialog;
    @BindView(R.id.bulletin_dialog_cta_button)
    Button _ctaButton;

    /**
     * Guards onDismiss so the listener call and the clearing of currentInstance happen at most
     * once per fragment.
     */
    private boolean dismissHandled;
    private DismissListener dismissListener;

    public static BulletinDialogFragment getCurrentInstance() {
        return currentInstance;
    }

    public static boolean isShowing() {
        return showing;
    }

    public static BulletinDialogFragment newInstance(BulletinInfo bulletin) {
        BulletinDialogFragment dialogFragment = new BulletinDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("bulletin_info", bulletin);
        dialogFragment.setArguments(arguments);
        currentInstance = dialogFragment;
        return dialogFragment;
    }

    private void createDialog(BulletinInfo bulletin) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent and used as the whole dialog content; the annotated views are
        // bound from inside it.
        DialogBulletinView content = (DialogBulletinView) inflater.inflate(R.layout.dialog_bulletin, null);
        content.bind(bulletin);

        ButterKnife.bind(this, content);

        dialog = new Dialog(getActivity(), R.style.Theme_Prividor_InviteDialog);
        dialog.setContentView(content);
    }

    public void trackOpened(long bulletinId) {
        BulletinReadMarker.markViewedFrom(bulletinId, "opened");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set when the dialog is built rather than when it appears on screen.
        showing = true;
        Bundle arguments = getArguments();
        bulletin = arguments.getParcelable("bulletin_info");
        createDialog(bulletin);
        return dialog;
    }

    @OnClick(R.id.bulletin_dialog_cta_button)
    public void onClickCta() {
        // Without a CTA URL the button does nothing and no marker is recorded.
        if (bulletin.getCtaUrl() == null) {
            return;
        }

        // Record that cta (default) was clicked.
        BulletinReadMarker.markViewedFrom(bulletin.getRemoteId(), "default_cta");

        Uri uri = Uri.parse(bulletin.getCtaUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logDebug(TAG, e.getMessage());
        }
    }

    @OnClick(R.id.bulletin_dialog_sender_close_button)
    public void onClickSenderClose() {
        BulletinReadMarker.markViewedFrom(bulletin.getRemoteId(), "closed");
        dialog.dismiss();
    }

    @OnClick(R.id.bulletin_dialog_title_close_button)
    public void onClickTitleClose() {
        BulletinReadMarker.markViewedFrom(bulletin.getRemoteId(), "closed");
        dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        showing = false;

        // showing is cleared on every call, but the listener and currentInstance only on the
        // first.
        if (dismissHandled) {
            return;
        }

        dismissHandled = true;

        if (dismissListener != null) {
            dismissListener.onDismissed(bulletin);
        }

        currentInstance = null;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void showInManager(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(this, TAG);
        // Allows committing after state is saved, though the added fragment may then be lost if
        // state is restored.
        transaction.commitAllowingStateLoss();
    }

    public interface DismissListener {
        void onDismissed(BulletinInfo bulletin);
    }
}
