package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class FileLinkEnvelope extends Envelope {
    private FileLink _link;

    /**
     * Default constructor, creates an envelope without a link
     */
    public FileLinkEnvelope() {
        // This delegates with null, so getLink returns null until setLink is called or a link is
        // bound.
        this(null);
    }

    /**
     * Wraps the given FileLink in a new envelope
     *
     * @param link The link to wrap
     */
    public FileLinkEnvelope(FileLink link) {
        _link = link;
    }

    @JsonGetter
    public FileLink getLink() {
        return _link;
    }

    public void setLink(FileLink link) {
        _link = link;
    }
}
