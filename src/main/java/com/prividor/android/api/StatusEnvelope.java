/*
 * Wraps one Status in an Envelope for serialization; the status given to the constructor may be
 * null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class StatusEnvelope extends Envelope {

    private Status _status;

    public StatusEnvelope(Status status) {
        _status = status;
    }

    @JsonGetter
    public Status getStatus() {
        return _status;
    }

}
