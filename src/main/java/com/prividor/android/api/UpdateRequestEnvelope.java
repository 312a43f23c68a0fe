/*
 * Envelope carrying one Request, which Jackson reads through getRequest and which is filled in
 * with setRequest.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class UpdateRequestEnvelope extends Envelope {
    private Request _request;

    @JsonGetter
    public Request getRequest() {
        return _request;
    }

    public void setRequest(final Request request) {
        _request = request;
    }
}
