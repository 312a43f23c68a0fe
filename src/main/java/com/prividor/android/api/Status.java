/*
 * Holds a user status as three optional strings, an emoji, a text and an until value, each exposed
 * to Jackson through a getter. The no-argument constructor delegates to the full one with all
 * nulls, and the setters can change any field afterward.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Status {

    private String _emoji;
    private String _text;
    private String _until;

    public Status() {
        this(null, null, null);
    }

    @JsonGetter
    public String getEmoji() {
        return _emoji;
    }

    @JsonGetter
    public String getText() {
        return _text;
    }

    @JsonGetter
    public String getUntil() {
        return _until;
    }

    public void setEmoji(String emoji) {
        _emoji = emoji;
    }

    public void setText(String text) {
        _text = text;
    }

    public void setUntil(String until) {
        _until = until;
    }

    public Status(String emoji, String text, String until) {
        _emoji = emoji;
        _text = text;
        _until = until;
    }

}
