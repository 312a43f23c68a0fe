/*
 * Value object for one contact's participation in one conversation: local and remote ids, the last
 * remote message viewed, a timestamp in epoch milliseconds, and a participating flag. It is built
 * through Builder, either from a remote Participation via fromParticipation or as a fresh local
 * record via create. It can also travel across Android Parcels. equals and hashCode cover all
 * seven fields, so two instances are equal only when every value matches.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.Participation;

import app.util.PrimitiveUtils;

import org.joda.time.DateTime;

public final class ParticipationInfo implements Parcelable {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Zero stands for unset in every id and timestamp field. Builder leaves untouched fields at 0,
     * and its null-accepting overloads also map null to 0.
     */
    private final long id;
    private final long remoteId;
    private final long timestamp;
    private final long conversationId;
    private final long contactId;
    private final long lastViewedRemoteMessageId;
    private final boolean participating;

    /**
     * The constructor is private, so instances come only from Builder.build or the Parcel
     * constructor.
     */
    private ParticipationInfo(Builder builder) {
        this.id = builder.id;
        this.remoteId = builder.remoteId;
        this.conversationId = builder.conversationId;
        this.contactId = builder.contactId;
        this.lastViewedRemoteMessageId = builder.lastViewedRemoteMessageId;
        this.timestamp = builder.timestamp;
        this.participating = builder.participating;
    }

    public long getContactId() {
        return contactId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getId() {
        return id;
    }

    public long getLastViewedRemoteMessageId() {
        return lastViewedRemoteMessageId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isParticipating() {
        return participating;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParticipationInfo)) return false;

        ParticipationInfo that = (ParticipationInfo) o;

        if (id != that.id) return false;
        if (remoteId != that.remoteId) return false;
        if (conversationId != that.conversationId) return false;
        if (contactId != that.contactId) return false;
        if (lastViewedRemoteMessageId != that.lastViewedRemoteMessageId) return false;
        if (timestamp != that.timestamp) return false;
        return participating == that.participating;
    }

    @Override
    public int hashCode() {
        // Each 64-bit field is folded into 32 bits by XOR-ing its high and low halves, then
        // combined in a multiply-by-31 chain. For example, id 1 with all else zero gives 1 times
        // 31 to the sixth, which is 887503681.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (remoteId ^ (remoteId >>> 32));
        result = 31 * result + (int) (conversationId ^ (conversationId >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        result = 31 * result + (int) (lastViewedRemoteMessageId ^ (lastViewedRemoteMessageId >>> 32));
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (participating ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ParticipationInfo{" +
                "_id=" + id +
                ", _remoteId=" + remoteId +
                ", _conversationId=" + conversationId +
                ", _contactId=" + contactId +
                ", _lastViewedRemoteMessageId=" + lastViewedRemoteMessageId +
                ", _timestamp=" + timestamp +
                ", _participating=" + participating +
                '}';
    }

    /**
     * No file descriptors are written into the parcel, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or
        // fields land in the wrong slots. The boolean is written as a single byte, 1 or 0.
        dest.writeLong(this.id);
        dest.writeLong(this.remoteId);
        dest.writeLong(this.conversationId);
        dest.writeLong(this.contactId);
        dest.writeLong(this.lastViewedRemoteMessageId);
        dest.writeLong(this.timestamp);
        dest.writeByte(this.participating ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Any nonzero byte reads back as
     * true.
     */
    protected ParticipationInfo(Parcel in) {
        this.id = in.readLong();
        this.remoteId = in.readLong();
        this.conversationId = in.readLong();
        this.contactId = in.readLong();
        this.lastViewedRemoteMessageId = in.readLong();
        this.timestamp = in.readLong();
        this.participating = in.readByte() != 0;
    }

    /**
     * Parcelable requires this field so the platform can rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Creator<ParticipationInfo> CREATOR = new Creator<ParticipationInfo>() {
        @Override
        public ParticipationInfo createFromParcel(Parcel source) {
            return new ParticipationInfo(source);
        }

        @Override
        public ParticipationInfo[] newArray(int size) {
            return new ParticipationInfo[size];
        }
    };

    /**
     * Each build copies the builder's current primitive values, so later setter calls do not
     * change instances already built.
     */
    public static final class Builder {

        private long id;
        private long remoteId;
        private long conversationId;
        private long contactId;
        private long lastViewedRemoteMessageId;
        private long timestamp;
        private boolean participating;

        public ParticipationInfo build() {

            return new ParticipationInfo(this);
        }

        /**
         * This boxed overload stores a null id as 0, the same as never setting it.
         */
        public Builder setRemoteId(Long id) {
            this.remoteId = id == null ? 0 : id;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * Unboxes through PrimitiveUtils.unboxLong, then stores the value via the primitive
         * overload.
         */
        public Builder setLastViewedRemoteMessageId(Long lastViewedRemoteMessageId) {
            setLastViewedRemoteMessageId(PrimitiveUtils.unboxLong(lastViewedRemoteMessageId));
            return this;
        }

        public Builder setRemoteId(long remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setLastViewedRemoteMessageId(long lastViewedRemoteMessageId) {
            this.lastViewedRemoteMessageId = lastViewedRemoteMessageId;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setConversationId(long conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder setContactId(long contactId) {
            this.contactId = contactId;
            return this;
        }

        /**
         * Stores the instant as epoch milliseconds, or 0 when the DateTime is null.
         */
        public Builder setTimestamp(DateTime timestamp) {
            this.timestamp = timestamp == null ? 0 : timestamp.getMillis();
            return this;
        }

        public Builder setParticipating(boolean participating) {
            this.participating = participating;
            return this;
        }
    }

    /**
     * Copies the remote fields and takes the local conversation and contact ids as arguments. The
     * local id stays 0 because it is never set here.
     */
    public static ParticipationInfo fromParticipation(Participation p, long conversationId, long contactId) {

        Builder builder = ParticipationInfo.builder();
        builder.setRemoteId(p.getId());
        builder.setConversationId(conversationId);
        builder.setContactId(contactId);
        builder.setLastViewedRemoteMessageId(p.getLastViewedMessageId());
        builder.setTimestamp(p.getTimestamp());
        builder.setParticipating(p.isParticipating());

        return builder.build();
    }

    /**
     * Builds a new local participation with no remote id, no viewed message and timestamp 0, with
     * only the participating flag set to true.
     */
    public static ParticipationInfo create(long conversationId, long contactId) {

        ParticipationInfo.Builder builder = ParticipationInfo.builder();
        builder.setConversationId(conversationId);
        builder.setContactId(contactId);
        builder.setParticipating(true);

        return builder.build();
    }
}
