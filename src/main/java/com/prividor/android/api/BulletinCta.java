/*
 * Holds a bulletin's call-to-action url and display text; both setters keep the previous value
 * when handed a blank string.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import app.core.util.StringUtils;

public class BulletinCta extends ResponseObject {
    private String _displayText;

    private String _url;

    public BulletinCta() {
    }

    /**
     * Include.ALWAYS makes the property appear even when it is null, whatever inclusion setting
     * the class or mapper has.
     */
    @JsonGetter
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getDisplayText() {
        return _displayText;
    }

    @JsonGetter
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getUrl() {
        return _url;
    }

    public void setDisplayText(String displayText) {
        // A value StringUtils.isBlank reports as blank is ignored rather than stored, so it never
        // overwrites an earlier value.
        if (!StringUtils.isBlank(displayText)) {
            _displayText = displayText;
        }
    }

    public void setUrl(String url) {
        if (!StringUtils.isBlank(url)) {
            _url = url;
        }
    }

    /**
     * Goes through the setters, so a blank url or display text leaves that field null.
     */
    public BulletinCta(String url, String displayText) {
        setUrl(url);
        setDisplayText(displayText);
    }
}
