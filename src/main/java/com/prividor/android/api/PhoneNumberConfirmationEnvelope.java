package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

// Envelope class that holds the request / response for confirming a phone number
public class PhoneNumberConfirmationEnvelope extends Envelope
{
    /**
     * Primitive, so an envelope built without a value, or parsed without the field, reads as
     * false.
     */
    private boolean _confirm;

    @SuppressWarnings("unused")
    public PhoneNumberConfirmationEnvelope() { }

    public PhoneNumberConfirmationEnvelope( boolean confirm )
    {
        _confirm = confirm;
    }

    @JsonGetter
    public boolean isConfirm()
    {
        return _confirm;
    }

    public void setConfirm( boolean confirm )
    {
        _confirm = confirm;
    }
}
