/*
 * Gives fragments short paths to the account manager singleton, its account data and a context.
 */
package com.prividor.android.activity;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.cache.query.ConversationStore;
import app.core.AccountManager;

/**
 * Base of the app's fragments: reaches the account and its store.
 */
public abstract class BaseFragment extends Fragment {
    protected AccountManager getApp() {
        return AccountManager.getInstance();
    }

    protected ConversationStore getStore() {
        return getApp().requireAccountData();
    }

    public boolean isContentReady() {
        return isAdded() && getView() != null;
    }

    /**
     * When the fragment is detached, this falls back to the account manager's context, so callers
     * still get one.
     */
    protected Context getContextOrApp() {
        return getContext() != null ? getContext() : getApp().getContext();
    }
}
