/*
 * Wraps a single GroupLink in an Envelope, exposed in JSON through the groupLink getter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class GroupLinkEnvelope extends Envelope {
    private GroupLink _groupLink;

    @JsonGetter
    public GroupLink getGroupLink() {
        return _groupLink;
    }

    public void setGroupLink(GroupLink groupLink) {
        this._groupLink = groupLink;
    }
}
