package com.prividor.android.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;


/**
 * Gets a Google token for an address that is a Google account on the device, or null when the
 * device holds no such account. Google's errors are thrown to the caller.
 */
public class SignupTokenFunction implements ThrowingStringFunction {

    private static final String SCOPE = "oauth2:email";

    @Override
    public String apply(final String address) throws Exception {
        Context context = app.core.AccountManager.getInstance().getContext();
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(address)) {
                return GoogleAuthUtil.getToken(context, account, SCOPE);
            }
        }
        return null;
    }
}
