/*
 * Carries a single transcode status string inside an Envelope, serialized as status; it stays null
 * until setStatus is called.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class TranscodeStatusEnvelope extends Envelope {

    private String _status;

    public TranscodeStatusEnvelope() {
    }

    @JsonGetter("status")
    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        this._status = status;
    }
}
