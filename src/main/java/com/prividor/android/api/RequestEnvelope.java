/*
 * Envelope wrapping a list of Request objects; the field is exposed as requests, and the list
 * reference is kept as passed.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class RequestEnvelope extends Envelope {
    private List<Request> _request;

    @JsonGetter
    public List<Request> getRequests() {
        return _request;
    }

    public void setRequests(List<Request> requests) {
        this._request = requests;
    }
}
