/*
 * Holds a Salesforce access token, refresh token and instance URL, mapped through getters and
 * setters. isValid reports whether all three are present.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforceCredentials extends ResponseObject {

    @JsonGetter
    public String getAccessToken() {
        return _accessToken;
    }

    @JsonGetter
    public String getInstanceUrl() {
        return _instanceUrl;
    }

    @JsonGetter
    public String getRefreshToken() {
        return _refreshToken;
    }

    /*
     * Have to have an access token, refresh token, and instance url.
     */
    public boolean isValid() {
        // Only null is rejected; the contents of each string are never examined.
        return _accessToken != null
                && _refreshToken != null
                && _instanceUrl != null;
    }

    public void setAccessToken(String accessToken) {
        this._accessToken = accessToken;
    }

    public void setInstanceUrl(String instanceUrl) {
        this._instanceUrl = instanceUrl;
    }

    public void setRefreshToken(String refreshToken) {
        this._refreshToken = refreshToken;
    }

    private String _accessToken;
    private String _refreshToken;
    private String _instanceUrl;
}
