/*
 * Models a request as received from the API: numeric id and owner id, a status string, several
 * timestamps, details and avatar URLs, its messages, nested creator, owner, source and
 * conversation objects, and a total count. Jackson reads and writes it through the getter and
 * setter pairs. The class holds no logic, and no field is derived from another.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

import org.joda.time.DateTime;

public class Request extends ResponseObject {
    /**
     * The long and int fields are primitives and default to 0 rather than null. A missing id,
     * owner id or total therefore reads as 0 and can't be told apart from an explicit 0.
     */
    private long _id;
    private String _status;
    private long _ownerId;
    private DateTime _timestamp;
    private DateTime _createdAt;
    private DateTime _lastQueuedAt;
    private String _detailsUrl;
    private String _avatarUrl;
    /**
     * The setter keeps the caller's list reference, not a copy.
     */
    private List<Message> _messages;
    private RequestCreator _creator;
    private Owner _owner;
    private RequestSource _source;
    /**
     * A RequestConversation can itself nest another RequestConversation, so this may be the top of
     * a chain.
     */
    private RequestConversation _conversation;
    private int _total;

    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @JsonGetter
    public RequestConversation getConversation() {
        return _conversation;
    }

    @JsonGetter
    public DateTime getCreatedAt() {
        return _createdAt;
    }

    @JsonGetter
    public RequestCreator getCreator() {
        return _creator;
    }

    @JsonGetter
    public String getDetailsUrl() {
        return _detailsUrl;
    }

    @JsonGetter
    public long getId() {
        return _id;
    }

    /**
     * Unlike the other getters, this one fixes its JSON key explicitly, so renaming the method
     * won't change the serialized name.
     */
    @JsonGetter("last_queued_at")
    public DateTime getLastQueuedAt() {
        return _lastQueuedAt;
    }

    @JsonGetter
    public List<Message> getMessages() {
        return _messages;
    }

    @JsonGetter
    public Owner getOwner() {
        return _owner;
    }

    @JsonGetter
    public long getOwnerId() {
        return _ownerId;
    }

    @JsonGetter
    public RequestSource getSource() {
        return _source;
    }

    @JsonGetter
    public String getStatus() {
        return _status;
    }

    @JsonGetter
    public DateTime getTimestamp() {
        return _timestamp;
    }

    @JsonGetter
    public int getTotal() {
        return _total;
    }

    public void setAvatarUrl(String avatarUrl) {
        this._avatarUrl = avatarUrl;
    }

    public void setConversation(RequestConversation conversation) {
        this._conversation = conversation;
    }

    public void setCreatedAt(DateTime createdAt) {
        this._createdAt = createdAt;
    }

    public void setCreator(RequestCreator creator) {
        this._creator = creator;
    }

    public void setDetailsUrl(String detailsUrl) {
        this._detailsUrl = detailsUrl;
    }

    public void setId(long id) {
        this._id = id;
    }

    public void setLastQueuedAt(DateTime lastQueuedAt) {
        this._lastQueuedAt = lastQueuedAt;
    }

    public void setMessages(List<Message> messages) {
        this._messages = messages;
    }

    public void setOwner(Owner owner) {
        this._owner = owner;
    }

    public void setOwnerId(long ownerId) {
        this._ownerId = ownerId;
    }

    public void setSource(RequestSource source) {
        this._source = source;
    }

    public void setStatus(String status) {
        this._status = status;
    }

    public void setTimestamp(DateTime timestamp) {
        this._timestamp = timestamp;
    }

    public void setTotal(int total) {
        this._total = total;
    }
}
