/*
 * Shows a subclass's layout in a Dialog instead of the activity window and ties the activity's
 * life to that dialog. onCreate requests portrait on every API level except O, sets getLayoutId as
 * the dialog content, calls setupViews, and then shows the dialog. Dismissing the dialog,
 * including by a touch outside it, finishes the activity.
 */
package com.prividor.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prividor.android.R;

/**
 * Base activity that shows its layout in a dialog and finishes when the dialog is dismissed.
 */
public abstract class InviteDialogActivity extends AppCompatActivity {

    /**
     * Set in onCreate before setupViews runs, so subclasses can reach the dialog's views from
     * there.
     */
    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        dialog = new Dialog(this, R.style.Theme_Prividor_InviteDialog);
        dialog.setContentView(getLayoutId());
        // Runs after setContentView, so the layout's views already exist in the dialog.
        setupViews();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected abstract void setupViews();

    protected abstract int getLayoutId();
}
