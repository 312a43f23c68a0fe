package com.prividor.android.permissions;

/**
 * Class to assist with checking of permissions.
 * The methods have no implementation in this class.
 */
public class PermissionChecker {

    public void requestPermissions(String[] permissions) {
        // Throwing null raises a NullPointerException, so every call here fails.
        throw null;
    }

    public boolean hasPermission(String permission) {
        throw null;
    }

    protected boolean shouldShowRationale(String permission) {
        throw null;
    }
}
