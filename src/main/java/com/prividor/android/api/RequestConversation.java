/*
 * Holds the conversation summary embedded in a Request: id, share token, source, last viewed
 * message id, and the body and time of the last message. It also holds a creator and an optional
 * nested conversation of the same type. Jackson maps every field through the getters and setters.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import org.joda.time.DateTime;

public class RequestConversation extends ResponseObject {
    private long _id;
    private String _shareToken;
    private RequestSource _source;
    /**
     * A primitive long, so an absent value reads as 0.
     */
    private long _lastViewedMessageId;
    private DateTime _lastMessageCreatedAt;
    private String _lastMessageBody;
    /**
     * This self-typed field lets the JSON nest one conversation inside another. Each level is a
     * separate object, and nothing here limits the depth.
     */
    private RequestConversation _conversation;
    private RequestCreator _creator;

    @JsonGetter
    public RequestConversation getConversation() {
        return _conversation;
    }

    @JsonGetter
    public RequestCreator getCreator() {
        return _creator;
    }

    @JsonGetter
    public long getId() {
        return _id;
    }

    @JsonGetter
    public String getLastMessageBody() {
        return _lastMessageBody;
    }

    @JsonGetter
    public DateTime getLastMessageCreatedAt() {
        return _lastMessageCreatedAt;
    }

    @JsonGetter
    public long getLastViewedMessageId() {
        return _lastViewedMessageId;
    }

    @JsonGetter
    public String getShareToken() {
        return _shareToken;
    }

    @JsonGetter
    public RequestSource getSource() {
        return _source;
    }

    public void setConversation(RequestConversation conversation) {
        this._conversation = conversation;
    }

    public void setCreator(RequestCreator creator) {
        this._creator = creator;
    }

    public void setId(long id) {
        this._id = id;
    }

    public void setLastMessageBody(String lastMessageBody) {
        this._lastMessageBody = lastMessageBody;
    }

    public void setLastMessageCreatedAt(DateTime lastMessageCreatedAt) {
        this._lastMessageCreatedAt = lastMessageCreatedAt;
    }

    public void setLastViewedMessageId(long lastViewedMessageId) {
        this._lastViewedMessageId = lastViewedMessageId;
    }

    public void setShareToken(String shareToken) {
        this._shareToken = shareToken;
    }

    public void setSource(RequestSource source) {
        this._source = source;
    }
}
