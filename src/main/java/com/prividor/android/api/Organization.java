/*
 * Plain holder for an organization's numeric id and name, exposed to Jackson through its annotated
 * getters.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Organization
{
    private long _id;
    private String _name;

    @JsonGetter
    public long getId()
    {
        return _id;
    }

    @JsonGetter
    public String getName()
    {
        return _name;
    }

    public void setId( long id )
    {
        _id = id;
    }

    public void setName( String name )
    {
        _name = name;
    }
}
