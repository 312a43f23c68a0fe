package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Holds the text of one quick reply, filled by Jackson or by the constructor. toString prints only
 * that text, in braces.
 */
public class QuickReply extends ResponseObject
{
    private String _text;

    @SuppressWarnings( "unused" )
    public QuickReply() { }

    public QuickReply( String text )
    {
        _text = text;
    }

    @JsonGetter
    public String getText()
    {
        return _text;
    }

    public void setText( String text )
    {
        _text = text;
    }

    @Override
    public String toString()
    {
        return "{_text=" + _text + '}';
    }
}
