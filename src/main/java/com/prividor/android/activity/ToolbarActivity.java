package com.prividor.android.activity;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prividor.android.R;

/**
 * Base of the screens with a toolbar: once a layout is set, its R.id.toolbar becomes the action bar.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getToolbarHeight() {
        return toolbar == null ? 0 : toolbar.getHeight();
    }

    public void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setToolbarTitleRes(int titleRes) {
        setToolbarTitle(getString(titleRes));
    }
}
