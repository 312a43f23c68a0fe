/*
 * Holds a phone number with its location text; Jackson reads it through the two @JsonGetter
 * accessors, and plain setters fill it.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class PrividorPhoneNumber extends ResponseObject {

    private String _location;
    private String _phoneNumber;

    @JsonGetter
    public String getLocation() {return _location;}

    @JsonGetter
    public String getPhoneNumber() {return _phoneNumber;}

    public void setLocation(String value) {_location = value;}

    public void setPhoneNumber(String value) {_phoneNumber = value;}
}
