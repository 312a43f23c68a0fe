/*
 * Response envelope carrying a list of SalesforceObject records under the name Jackson derives
 * from its getter; the list reference is stored and returned unchanged.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SalesforceRecentEnvelope extends Envelope {

    private List<SalesforceObject> _salesforceObjects;

    public SalesforceRecentEnvelope() {
    }

    @JsonGetter
    public List<SalesforceObject> getSalesforceObjects() {
        return _salesforceObjects;
    }

    public void setSalesforceObjects(List<SalesforceObject> salesforceObjects) {
        _salesforceObjects = salesforceObjects;
    }
}
