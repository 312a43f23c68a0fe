package com.prividor.android.inbox;

import com.google.android.material.snackbar.Snackbar;

/**
 * Holds the snackbar on screen, so that it can be dismissed when the app goes to the background.
 */
public class SnackbarService {
    private static final SnackbarService INSTANCE = new SnackbarService();
    private Snackbar snackbar;

    public static SnackbarService getInstance() {
        return INSTANCE;
    }

    public Snackbar hold(Snackbar snackbar) {
        this.snackbar = snackbar;
        return snackbar;
    }

    public static boolean isShowing() {
        return INSTANCE.snackbar != null && INSTANCE.snackbar.isShown();
    }

    public void dismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }
}
