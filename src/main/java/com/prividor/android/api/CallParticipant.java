/*
 * Describes one party to a call: address, display name, id, endpoint name and a verified flag,
 * each held as a reference type that stays null until set.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class CallParticipant extends ResponseObject {
    private String  _address;
    private String  _displayName;
    private Long    _id;
    private String _twilioEndpointName;
    /**
     * Boxed Boolean, so null stays distinct from false.
     */
    private Boolean _verified;

    public CallParticipant() {
    }

    @JsonGetter
    public String getAddress() {
        return _address;
    }

    @JsonGetter
    public String getDisplayName() {
        return _displayName;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getTwilioEndpointName() {
        return _twilioEndpointName;
    }

    @JsonGetter
    public Boolean getVerified() {
        return _verified;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public void setId(Long id) {
        _id = id;
    }

    public void setTwilioEndpointName(String twilioEndpointName) {
        this._twilioEndpointName = twilioEndpointName;
    }

    public void setVerified(Boolean verified) {
        _verified = verified;
    }

    /**
     * Sets only the address; every other field stays null.
     */
    public CallParticipant(String address) {
        this._address = address;
    }

    /**
     * Copies the id, address, verified flag and display name through the getters. The endpoint
     * name is not copied, so it stays null in the copy. A null argument throws
     * NullPointerException on the first getter call.
     */
    public CallParticipant(CallParticipant callParticipant) {
        _id = callParticipant.getId();
        _address = callParticipant.getAddress();
        _verified = callParticipant.getVerified();
        _displayName = callParticipant.getDisplayName();
    }
}
