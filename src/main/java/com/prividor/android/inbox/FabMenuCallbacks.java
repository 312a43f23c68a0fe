package com.prividor.android.inbox;

/**
 * Told when the inbox's action menu expands or collapses.
 */
public interface FabMenuCallbacks {
    void onFabMenuExpanded();

    void onFabMenuCollapsed();
}
