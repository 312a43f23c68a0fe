package com.prividor.android.activity;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.prividor.android.R;
import com.prividor.android.signup.LoginActivity;

import app.core.AccountManager;

/**
 * Base of the screens with a toolbar: once a layout is set, its R.id.toolbar becomes the action bar.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * A screen that needs a verified account sends the user to sign-in instead, and says so.
     */
    protected boolean redirectToLoginIfNeeded() {
        if (AccountManager.getInstance().isVerified()) {
            return false;
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        return true;
    }

    protected boolean isPaused() {
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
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
