/*
 * Holds one device record: numeric id, identifier string, name, push token and timestamp. Jackson
 * reads it through the @JsonGetter accessors. An instance is built in one of three ways: the
 * no-arg constructor plus setters, an identifier alone, or a field-by-field copy of another
 * Device.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import org.joda.time.DateTime;

/**
 * Representation of a device.
 */
public class Device extends ResponseObject {
    private Long _id;
    private String _identifier;
    private String _name;
    private String _pushToken;
    private DateTime _timestamp;

    public Device ()
    {
        super();
    }

    @JsonGetter
    public Long getId ()
    {
        return _id;
    }
    @JsonGetter
    public String getIdentifier ()
    {
        return _identifier;
    }
    @JsonGetter
    public String getName ()
    {
        return _name;
    }
    @JsonGetter
    public String getPushToken ()
    {
        return _pushToken;
    }
    @JsonGetter
    public DateTime getTimestamp ()
    {
        return _timestamp;
    }

    public void setId (Long value)
    {
        _id = value;
    }
    public void setIdentifier (String value)
    {
        _identifier = value;
    }
    public void setName (String value)
    {
        _name = value;
    }
    public void setPushToken (String value)
    {
        _pushToken = value;
    }
    public void setTimestamp (DateTime value)
    {
        // Only this setter passes the value through the inherited normalizeTimestamp before
        // storing it.
        _timestamp = normalizeTimestamp(value);
    }

    @Override
    public String toString ()
    {
        return "Device{" +
                "id=" + _id +
                ", identifier='" + _identifier + '\'' +
                ", name='" + _name + '\'' +
                ", pushToken='" + _pushToken + '\'' +
                ", timestamp=" + _timestamp +
                '}';
    }

    /**
     * Sets only the identifier; id, name, push token and timestamp stay null.
     */
    public Device (String identifier)
    {
        super();

        _identifier = identifier;
    }

    /**
     * Copies all five fields directly. The timestamp is assigned as stored, so it skips the
     * normalizeTimestamp call that setTimestamp makes. Passing a null device throws
     * NullPointerException.
     */
    public Device (Device device)
    {
        super();

        _id = device._id;
        _identifier = device._identifier;
        _name = device._name;
        _pushToken = device._pushToken;
        _timestamp = device._timestamp;
    }
}
