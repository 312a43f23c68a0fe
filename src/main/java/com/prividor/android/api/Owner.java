package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Describes an owner record with an id, first and last name, an address, an avatar URL and a
 * verified flag, serialized through Jackson-annotated getters.
 */
public class Owner extends ResponseObject
{
    /**
     * Primitive, so an owner whose id was never set reports 0 rather than null.
     */
    private long _id;
    private String _firstName;
    private String _lastName;
    private String _address;
    private String _avatarUrl;
    /**
     * Boxed, so null means the verified state is unknown, which differs from false.
     */
    private Boolean _verified;

    @JsonGetter
    public String getAddress()
    {
        return _address;
    }

    @JsonGetter
    public String getAvatarUrl() { return _avatarUrl; }

    @JsonGetter
    public String getFirstName()
    {
        return _firstName;
    }

    @JsonGetter
    public long getId()
    {
        return _id;
    }

    @JsonGetter
    public String getLastName()
    {
        return _lastName;
    }

    @JsonGetter
    public Boolean getVerified() { return _verified; }

    public void setAddress( String address )
    {
        _address = address;
    }

    public void setAvatarUrl( String avatarUrl ) { _avatarUrl = avatarUrl; }

    public void setFirstName( String firstName )
    {
        _firstName = firstName;
    }

    public void setId( long id )
    {
        _id = id;
    }

    public void setLastName( String lastName )
    {
        _lastName = lastName;
    }

    public void setVerified( Boolean verified ) { _verified = verified; }
}
