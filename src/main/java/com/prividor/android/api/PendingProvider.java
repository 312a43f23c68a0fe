package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Holds a single URL string, either filled by Jackson or set through the constructor.
 */
public class PendingProvider extends ResponseObject
{
    private String _url;

    @SuppressWarnings("unused")
    public PendingProvider() { }

    public PendingProvider( String url )
    {
        _url = url;
    }

    @JsonGetter
    public String getUrl()
    {
        return _url;
    }

    public void setUrl( String url )
    {
        _url = url;
    }
}
