/*
 * Holds a linked Salesforce account's username and a detachable flag. The one-argument constructor
 * sets only the username and leaves detachable null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforceAccount extends ResponseObject {
    public SalesforceAccount() {
    }

    public SalesforceAccount(String username) {
        this._username = username;
    }

    @JsonGetter
    public Boolean getDetachable() {
        return _detachable;
    }

    @JsonGetter
    public String getUsername() {
        return _username;
    }

    public void setDetachable(Boolean detachable) {
        this._detachable = detachable;
    }

    public void setUsername(String username) {
        this._username = username;
    }

    private String _username;
    /**
     * A boxed Boolean, so an absent flag stays null, distinct from false.
     */
    private Boolean _detachable;
}
