/*
 * Carries a phone number, a code and a Talker in a single Envelope, built either by the
 * three-argument constructor or by Jackson through the no-argument constructor and setters. Each
 * field is exposed through a Jackson-annotated getter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

// Envelope class that holds the request / response for authorizing a phone number
public class PhoneNumberAuthorizationEnvelope extends Envelope
{
    private String _phoneNumber;
    private String _code;
    private Talker _talker;

    @SuppressWarnings("unused")
    public PhoneNumberAuthorizationEnvelope() { }

    /**
     * Stores each argument as given; any of them may be null.
     */
    public PhoneNumberAuthorizationEnvelope( String phoneNumber, String code, Talker talker )
    {
        _phoneNumber = phoneNumber;
        _code = code;
        _talker = talker;
    }

    @JsonGetter
    public String getCode()
    {
        return _code;
    }

    @JsonGetter
    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    @JsonGetter
    public Talker getTalker()
    {
        return _talker;
    }

    public void setCode( String code )
    {
        _code = code;
    }

    public void setPhoneNumber( String phoneNumber )
    {
        _phoneNumber = phoneNumber;
    }

    public void setTalker( Talker talker )
    {
        _talker = talker;
    }
}
