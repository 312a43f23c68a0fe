/*
 * Holds one email as sender, subject, text preview and a URL for its HTML body, with Jackson
 * @JsonGetter accessors and plain setters. Build it empty and fill it through the setters, or pass
 * all four values to the full constructor in the order from, subject, text preview, HTML URL.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Representation of an email.
 */
public class Email extends ResponseObject {

    private String _from;
    private String _subject;
    private String _textPreview;
    private String _htmlUrl;

    public Email()
    {
        super();
    }

    @JsonGetter
    public String getFrom () {
        return _from;
    }

    @JsonGetter
    public String getHtmlUrl () {
        return _htmlUrl;
    }

    @JsonGetter
    public String getSubject () {
        return _subject;
    }

    @JsonGetter
    public String getTextPreview () {
        return _textPreview;
    }

    public void setFrom (String value) {
        _from = value;
    }

    public void setHtmlUrl (String value) {
        _htmlUrl = value;
    }

    public void setSubject (String value) {
        _subject = value;
    }

    public void setTextPreview (String value) {
        _textPreview = value;
    }

    public Email(String from, String subject, String textPreview, String htmlUrl) {
        _from = from;
        _subject = subject;
        _textPreview = textPreview;
        _htmlUrl = htmlUrl;
    }
}
