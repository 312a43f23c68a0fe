/*
 * Data holder for the state of a call in progress: when it started, when the user joined, and a
 * banner message to show. Jackson serializes it through the @JsonGetter accessors, and toString
 * prints all three fields for logging.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import org.joda.time.DateTime;

public class CurrentCall extends ResponseObject {

    private DateTime _startedAt;
    private DateTime _joinedAt;
    private String _bannerMessage;

    @JsonGetter
    public String getBannerMessage() {return _bannerMessage;}

    @JsonGetter
    public DateTime getJoinedAt() {return _joinedAt;}

    @JsonGetter
    public DateTime getStartedAt() {return _startedAt;}

    public void setBannerMessage(String value) {_bannerMessage = value;}

    public void setJoinedAt(DateTime value) {_joinedAt = value;}

    public void setStartedAt(DateTime value) {_startedAt = value;}

    @Override
    public String toString() {
        return "CurrentCall{" +
                "_startedAt=" + _startedAt +
                ", _joinedAt=" + _joinedAt +
                ", _bannerMessage='" + _bannerMessage + '\'' +
                '}';
    }
}
