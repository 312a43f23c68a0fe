/*
 * Envelope that sends a SalesforceCredentials object together with a Device.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import app.core.AccountManager;

public class SalesforceCredentialsEnvelope extends Envelope {

    public SalesforceCredentialsEnvelope() {
    }

    /**
     * Builds the Device from the account address of the AccountManager singleton at construction
     * time, so that address must already be available. The no-arg constructor leaves the device
     * null for Jackson or setDevice to fill.
     */
    public SalesforceCredentialsEnvelope(SalesforceCredentials salesforceCredentials) {
        this._salesforceCredentials = salesforceCredentials;
        this.device = new Device(AccountManager.getInstance().getAccountAddress());
    }

    @JsonGetter
    public Device getDevice() { return device; }

    /**
     * This getter returns the credentials, so they are published under the salesforceAccount
     * property, not one named after the field.
     */
    @JsonGetter
    public SalesforceCredentials getSalesforceAccount() {
        return _salesforceCredentials;
    }

    public void setDevice(Device device) { this.device = device; }

    public void setSalesforceAccount(SalesforceCredentials salesforceAccount) {
        this._salesforceCredentials = salesforceAccount;
    }

    private SalesforceCredentials _salesforceCredentials;
    private Device device;
}
