/*
 * Lists the names of the device's Google-type accounts whose names are valid e-mail addresses
 * outside the gmail.com domain. It reads them through the platform AccountManager, using the app
 * context captured at creation. Instances come only from create, because the constructor is
 * private.
 */
package com.prividor.android.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.List;

import app.core.util.Lists;
import app.model2.Contact;

/**
 * Find the account for google, filter out the one with 'gmail'.
 */
public final class WorkEmailAccountLookup {

    private final Context context;

    private WorkEmailAccountLookup() {
        // The context is taken once, when the object is created.
        this.context = app.core.AccountManager.getInstance().getContext();
    }

    public static WorkEmailAccountLookup create() {
        return new WorkEmailAccountLookup();
    }

    private AccountManager getAccountManager() {
        return AccountManager.get(context);
    }

    /**
     * Google accounts with a valid e-mail address outside gmail.com.
     */
    private List<Account> getNonGmailAccounts() {
        AccountManager manager = getAccountManager();
        Account[] accts = manager.getAccountsByType("com.google");
        List<Account> result = Lists.newArrayList();
        for (Account acct : accts) {
            if (Contact.isValidEmail(acct.name)) {
                String domain = Contact.domainOf(acct.name);
                if (!"gmail.com".equalsIgnoreCase(domain)) {
                    result.add(acct);
                }
            }
        }
        return result;
    }

    /**
     * Names of the non-gmail Google accounts.
     */
    public List<String> getAccountNames() {
        // Keeps the order returned by the account manager. The result is empty when no account
        // qualifies.
        List<Account> accts = getNonGmailAccounts();
        List<String> result = Lists.newArrayList();
        for (Account acct : accts) {
            result.add(acct.name);
        }
        return result;
    }
}
