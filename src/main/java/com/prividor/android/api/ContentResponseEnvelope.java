/*
 * Envelope around a ContentResponse, with a shortcut for reading its MD5.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ContentResponseEnvelope extends Envelope {
    private ContentResponse _content;

    public ContentResponseEnvelope() {
    }

    @JsonGetter
    public ContentResponse getContent() {
        return _content;
    }

    /**
     * Returns null instead of throwing when no content is set, so callers need no separate null
     * check.
     */
    public String getContentMd5() {
        if (_content == null) {
            return null;
        } else {
            return _content.getMd5();
        }
    }

    public void setContent(ContentResponse content) {
        _content = content;
    }

    /**
     * Creates a ContentResponse carrying only the MD5; its length and type stay null.
     */
    public ContentResponseEnvelope(String md5Value) {
        _content = new ContentResponse();
        _content.setMd5(md5Value);
    }
}
