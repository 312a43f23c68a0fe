package com.prividor.android.activity;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that shows its layout in a dialog and finishes when the dialog is dismissed.
 */
public abstract class DialogActivity extends AppCompatActivity {
    protected Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new Dialog(this);
        dialog.setContentView(getLayoutId());
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract void setupViews();
}
