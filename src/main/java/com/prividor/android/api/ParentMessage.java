/*
 * Holds a summary of a parent message: its id, type, talker id, route, content URL and thumbnail
 * URL, and body text. Jackson fills the fields through the setters and reads them through the
 * annotated getters.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ParentMessage extends ResponseObject
{
    /**
     * The ids are boxed so a missing value stays null instead of becoming 0.
     */
    private Long _id;
    private String _type;
    private Long _talkerId;
    private Route _route;
    private String _contentUrl;
    private String _contentThumbnailUrl;
    private String _body;

    public ParentMessage()
    {

    }

    @JsonGetter
    public String getBody()
    {
        return _body;
    }

    @JsonGetter
    public String getContentThumbnailUrl()
    {
        return _contentThumbnailUrl;
    }

    @JsonGetter
    public String getContentUrl()
    {
        return _contentUrl;
    }

    @JsonGetter
    public Long getId()
    {
        return _id;
    }

    /**
     * Names the property explicitly as "route"; the other getters leave the name to Jackson.
     */
    @JsonGetter(value = "route")
    public Route getRoute()
    {
        return _route;
    }

    @JsonGetter
    public Long getTalkerId()
    {
        return _talkerId;
    }

    @JsonGetter
    public String getType()
    {
        return _type;
    }

    public void setBody( String body )
    {
        _body = body;
    }

    public void setContentThumbnailUrl( String contentThumbnailUrl )
    {
        _contentThumbnailUrl = contentThumbnailUrl;
    }

    public void setContentUrl( String contentUrl )
    {
        _contentUrl = contentUrl;
    }

    public void setId( Long id )
    {
        _id = id;
    }

    public void setRoute( Route route )
    {
        _route = route;
    }

    public void setTalkerId( Long talkerId )
    {
        _talkerId = talkerId;
    }

    public void setType( String type )
    {
        _type = type;
    }
}
