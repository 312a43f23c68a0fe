/*
 * Envelope carrying one SalesforceAccount, which stays null until Jackson or a caller sets it.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforceAccountEnvelope extends Envelope {
    private SalesforceAccount _salesforceAccount;

    @JsonGetter
    public SalesforceAccount getSalesforceAccount() {
        return _salesforceAccount;
    }

    public void setSalesforceAccount(SalesforceAccount salesforceAccount) {
        this._salesforceAccount = salesforceAccount;
    }
}
