/*
 * Describes stored content by its length, its MD5 as a string, and its type; all three are
 * reference types that stay null until set.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ContentResponse extends ResponseObject {

    private Long   _length;
    private String _md5;
    private String _type;

    public ContentResponse() {
    }

    @JsonGetter
    public Long getLength() {
        return _length;
    }

    @JsonGetter
    public String getMd5() {
        return _md5;
    }

    @JsonGetter
    public String getType() {
        return _type;
    }

    public void setLength(final Long length) {
        _length = length;
    }

    public void setMd5(final String md5) {
        _md5 = md5;
    }

    public void setType(final String type) {
        _type = type;
    }
}
