/*
 * Holds one request for display: ids, status, owner, timestamps in epoch milliseconds, the remote
 * conversation, creator and source objects, messages and a total. fromRequest copies a remote
 * Request through Builder, turning each missing DateTime into 0. Afterwards only status, owner and
 * source have setters. For the Avatar interface it supplies the stored URL and derives an avatar
 * hash from the source's bot.
 */
package app.model2;

import com.prividor.android.api.Message;
import com.prividor.android.api.Request;
import com.prividor.android.api.RequestConversation;
import com.prividor.android.api.RequestCreator;
import com.prividor.android.api.RequestSource;

import app.util.Avatar;

import java.util.List;

public final class RequestInfo implements Avatar {
    private long id;
    private long ownerId;
    private RequestConversation conversation;
    private RequestCreator creator;
    private RequestSource source;
    private long createdAt;
    private long lastQueuedAt;
    private long timestamp;
    private String status;
    private String avatarUrl;
    private List<Message> messages;
    int total;
    String detailsUrl;


    /**
     * Copies fields by reference, so the messages list is the same list the builder held.
     */
    public RequestInfo(Builder builder) {
        this.id = builder.id;
        this.status = builder.status;
        this.ownerId = builder.ownerId;
        this.conversation = builder.conversation;
        this.creator = builder.creator;
        this.source = builder.source;
        this.createdAt = builder.createdAt;
        this.timestamp = builder.timestamp;
        this.avatarUrl = builder.avatarUrl;
        this.messages = builder.messages;
        this.total = builder.total;
        this.detailsUrl = builder.detailsUrl;
        this.lastQueuedAt = builder.lastQueuedAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Status can change after building, which also changes what isPending returns.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public RequestCreator getCreator() {
        return creator;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    /**
     * Returns null when there is no source or bot. Otherwise it joins first and last name with one
     * space, so "Help" and "Desk" give "Help Desk".
     */
    public String getBotName() {
        return source == null || source.getBot() == null ? null : source.getBot().getFirstName() + " " + source.getBot().getLastName();
    }

    public long getId() {
        return id;
    }

    public long getLastQueuedAt() {
        return lastQueuedAt;
    }

    @Override
    public long getAvatarHash() {
        if (source == null || source.getBot() == null) {
            return 0;
        } else {
            long botId = source.getBot().getId();
            return botId == 0 ? getBotName().hashCode() : botId;
        }
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getInitials() {
        // Requests supply no initials, so this returns null.
        return null;
    }

    public long getSortTimestamp() {

        // Prefers the last queue time when it is above 0 and otherwise uses the creation time. For
        // example, lastQueuedAt 0 and createdAt 1000 sort at 1000, while lastQueuedAt 5000 sorts
        // at 5000.
        if (lastQueuedAt > 0) {
            return lastQueuedAt;
        } else {
            return createdAt;
        }
    }

    public List<Message> getMessages() {
        return messages;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public RequestConversation getConversation() {
        return conversation;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTotal() {
        return total;
    }

    public boolean isPending(){
        // A request counts as pending when its status is "pending" in any letter case and it has
        // no owner, meaning ownerId 0. For example, "PENDING" with owner 0 is pending, but
        // "pending" with owner 7 is not.
        return getStatus().equalsIgnoreCase("pending") && getOwnerId() == 0;
    }

    public boolean isDetailsClickAction(){
        // Returns true only when the bot's click action equals "details" ignoring case. Each step
        // in the source, bot and action chain is null-checked before it is used.
        return source != null
          && source.getBot() != null
          && source.getBot().getClickAction() != null
          && source.getBot().getClickAction().compareToIgnoreCase("details") == 0;
    }

    @Override
    public String toString() {
        // Leaves out status, timestamp, avatar URL, messages, total and details URL.
        return "RequestInfo{" +
                "_id=" + id +
                ", _ownerId=" + ownerId +
                ", _requestConversation='" + conversation + '\'' +
                ", _requestCreator='" + creator + '\'' +
                ", _source='" + source + '\'' +
                ", _createdAt=" + createdAt +
                ", _lastQueuedAt=" + lastQueuedAt +
                '}';
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }



    public void setSource(RequestSource source) {
        this.source = source;
    }

    /**
     * Each nullable DateTime becomes epoch milliseconds, or 0 when null. A 0 in lastQueuedAt is
     * what getSortTimestamp treats as never queued.
     */
    public static RequestInfo fromRequest(Request request) {

        Builder builder = builder();
        builder.setId(request.getId());
        builder.setOwnerId(request.getOwnerId());
        builder.setStatus(request.getStatus());
        builder.setTimestamp(request.getTimestamp() == null ? 0 : request.getTimestamp().getMillis());
        builder.setCreatedAt(request.getCreatedAt() == null ? 0 : request.getCreatedAt().getMillis());
        builder.setAvatarUrl(request.getAvatarUrl());
        builder.setConversation(request.getConversation());
        builder.setCreator(request.getCreator());
        builder.setSource(request.getSource());
        builder.setMessages(request.getMessages());
        builder.setTotal(request.getTotal());
        builder.setDetailsUrl(request.getDetailsUrl());
        builder.setLastQueuedAt(
          request.getLastQueuedAt() == null ? 0 : request.getLastQueuedAt().getMillis());

        return builder.build();
    }

    /**
     * Fields are package-private so the RequestInfo constructor can read them directly. Unset
     * numbers stay 0 and unset references stay null.
     */
    public static final class Builder {
        long id;
        String status;
        long ownerId;
        RequestConversation conversation;
        RequestCreator creator;
        RequestSource source;
        long createdAt;
        long timestamp;
        String avatarUrl;
        List<Message> messages;
        int total;
        String detailsUrl;
        long lastQueuedAt;

        public Builder setConversation(RequestConversation conversation) {
            this.conversation = conversation;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setOwnerId(long ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setCreator(RequestCreator creator) {
            this.creator = creator;
            return this;
        }

        public Builder setDetailsUrl(String detailsUrl) {
            this.detailsUrl = detailsUrl;
            return this;
        }

        public Builder setLastQueuedAt(long lastQueuedAt) {
            this.lastQueuedAt = lastQueuedAt;
            return this;
        }

        public Builder setSource(RequestSource source) {
            this.source = source;
            return this;
        }

        public Builder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setMessages(List<Message> messages) {
            this.messages = messages;
            return this;
        }

        public Builder setTotal(int total) {
            this.total = total;
            return this;
        }

        public RequestInfo build() {
            return new RequestInfo(this);
        }
    }

}
