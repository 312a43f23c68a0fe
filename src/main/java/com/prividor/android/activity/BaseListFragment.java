/*
 * Ties a list fragment's lifecycle to two hooks that subclasses override and that do nothing here.
 * setUpAdapter runs from onViewCreated through onViewCreatedInit, and refresh runs on every
 * resume.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.cache.query.ConversationStore;
import app.core.AccountManager;

/**
 * Base of the list fragments: the adapter is set up once the view exists, and the list refreshes
 * on each resume.
 */
public abstract class BaseListFragment extends ListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list fragment's own view setup runs first, so the hooks run on a view that has
        // already been prepared.
        super.onViewCreated(view, savedInstanceState);
        onViewCreatedInit(view, savedInstanceState);
    }

    public void onViewCreatedInit(View rootView, Bundle savedInstanceState) {
        setUpAdapter(savedInstanceState);
    }

    public void setUpAdapter(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the list also reloads when the user comes
        // back to the screen.
        refresh();
    }

    public void refresh() {
    }

    protected AccountManager getApp() {
        return AccountManager.getInstance();
    }

    protected ConversationStore getStore() {
        return getApp().requireAccountData();
    }

    public boolean isContentReady() {
        return isAdded() && getView() != null;
    }

    protected Context getContextOrApp() {
        // When the fragment is detached, this falls back to the account manager's context.
        return getContext() != null ? getContext() : getApp().getContext();
    }

    protected Context getListContext() {
        return getContextOrApp();
    }

    protected FragmentActivity getHostActivity() {
        return getActivity();
    }
}
