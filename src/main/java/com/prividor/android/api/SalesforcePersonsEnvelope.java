/*
 * Response envelope holding two lists of SalesforcePerson, one exposed as external and one as
 * internal. Each list reference is stored and returned as given, and stays null if the response
 * never sets it.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SalesforcePersonsEnvelope extends Envelope {

    private List<SalesforcePerson> _external;
    private List<SalesforcePerson> _internal;

    public SalesforcePersonsEnvelope() {
    }

    @JsonGetter
    public List<SalesforcePerson> getExternal() {
        return _external;
    }

    @JsonGetter
    public List<SalesforcePerson> getInternal() {
        return _internal;
    }

    public void setExternal(List<SalesforcePerson> external) {
        _external = external;
    }

    public void setInternal(List<SalesforcePerson> internal) {
        _internal = internal;
    }
}
