/*
 * Holds an immutable, parcelable snapshot of one conversation: server identity, display text, sync
 * markers for remote message IDs, mute, archive and call state. Instances come from a Builder,
 * from fromConversation for a plain server copy, or from fromConversationWithPrevious, which
 * merges a server record with the locally stored one so that local-only values carry over. Those
 * values are the local ID, participants, a pending archive state, sync markers and sometimes call
 * state. Several read methods go through the AccountManager singleton to reach the account's
 * ConversationStore, so they need account data to be present. The same object also serves as its
 * own avatar source and display sender.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.Conversation;
import com.prividor.android.api.Message;
import com.prividor.android.bulletins.DisplayableSender;

import java.util.Comparator;
import java.util.List;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.util.AvatarIconSource;
import app.util.PrimitiveUtils;
import app.util.TimeFormats;
import app.core.util.ArrayUtils;
import app.core.util.Preconditions;
import app.core.util.StringUtils;

/**
 * Local conversation data
 */
public final class ConversationInfo implements Parcelable, DisplayableSender, AvatarIconSource {

    static {
        // Compare ConversationInfo objects by message timestamp
        new Comparator<ConversationInfo>() {
            @Override
            public int compare(ConversationInfo lhs, ConversationInfo rhs) {
                return ArrayUtils.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        };
    }

    /**
     * Archive state of a conversation.
     */
    public enum ArchiveState {
        /**
         * Each code matches the constant's declaration position, 0 to 3. Parceling writes
         * ordinal() while fromCode matches codes, so reordering constants or changing a code would
         * make the two disagree.
         */
        UNARCHIVED(0), RECENTLY_ARCHIVED(1), READY_TO_CONFIRM_ARCHIVED(2), ARCHIVED(3);

        private final int code;

        ArchiveState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps a stored integer back to a state by comparing it with each constant's code. Any
         * unmatched value, such as 7 or -1, falls through to UNARCHIVED rather than failing.
         */
        public static ArchiveState fromCode(int value) {
            if(value == UNARCHIVED.getCode()) {
                return UNARCHIVED;
            } else if(value == RECENTLY_ARCHIVED.getCode()) {
                return RECENTLY_ARCHIVED;
            } else if(value == READY_TO_CONFIRM_ARCHIVED.getCode()) {
                return READY_TO_CONFIRM_ARCHIVED;
            } else if(value == ARCHIVED.getCode()) {
                return ARCHIVED;
            }
            return UNARCHIVED;
        }
    }

    /**
     * Local ID for the conversation
     */
    private final long localId;

    /**
     * Related server conversation ID
     */
    private final long remoteId;

    /**
     * The conversation title
     */
    private final String title;

    /**
     * The conversation summary
     */
    private final String summary;

    /**
     * The conversation timestamp
     */
    private final long timestamp;

    /**
     * Display text of the conversation participants
     */
    private final String participants;

    /**
     * Whether conversation is 1-1 or group
     */
    private final boolean oneToOne;

    /**
     * ID of the first remote (server) message in the conversation
     */
    private final long firstRemoteMessageId;

    /**
     * ID of the first unexpired remote message in the conversation
     */
    private final long firstUnexpiredRemoteMessageId;

    /**
     * ID of the last remote (server) message in the conversation
     */
    private final long lastRemoteMessageId;

    /**
     * ID of the earliest remote message sync'd to local DB for this conversation
     */
    private final long earliestSynchronizedRemoteMessageId;

    /**
     * ID of the latest remote message sync'd to local DB for this conversation
     */
    private final long latestSynchronizedRemoteMessageId;

    /**
     * Time that user muted this conversation until.
     */
    private final long mutedUntil;

    /**
     * Whether conversation is archived, recently archived, or not archived.
     */
    private final ArchiveState archivedState;

    /**
     * Whether this is an official conversation
     */
    private final boolean official;

    /**
     * Whether conversation can be shared
     */
    private final boolean shareable;

    /**
     * Conversation share URL
     */
    private final String shareUrl;

    /**
     * The message retention period specific to this conversation, or null if no period defined.
     */
    private final Long messageRetentionPeriod;

    /**
     * The time the current call started or 0 if no current call
     */
    private final long currentCallStartedAt;

    /**
     * The time the current call was joined or 0 if not joined
     */
    private final long currentCallJoinedAt;

    /**
     * A message set on the current call, if any
     */
    private final String currentCallBannerMessage;

    /**
     * The conferenceCallCode associated with this conversation
     */
    private final String conferenceCallCode;

    /**
     * Whether this conversation can be edited.
     */
    private final boolean editable;

    /**
     * Whether this conversation is marked as unread.
     */
    private final boolean markedUnread;

    /**
     * Conversation description text.
     */
    private final String description;

    /**
     * Copies every builder value as it stands, except the two call times. The builder keeps those
     * as boxed Longs that stay null until set, so a null becomes 0, which hasCallStarted and
     * isJoined read as "no call".
     */
    private ConversationInfo(final Builder builder) {
        localId = builder.localId;
        remoteId = builder.remoteId;
        title = builder.title;
        participants = builder.participants;
        summary = builder.summary;
        timestamp = builder.timestamp;
        oneToOne = builder.oneToOne;
        firstRemoteMessageId = builder.firstRemoteMessageId;
        firstUnexpiredRemoteMessageId = builder.firstUnexpiredRemoteMessageId;
        lastRemoteMessageId = builder.lastRemoteMessageId;
        earliestSynchronizedRemoteMessageId = builder.earliestSynchronizedRemoteMessageId;
        latestSynchronizedRemoteMessageId = builder.latestSynchronizedRemoteMessageId;
        mutedUntil = builder.mutedUntil;
        archivedState = builder.archivedState;
        official = builder.official;
        shareable = builder.shareable;
        shareUrl = builder.shareUrl;
        messageRetentionPeriod = builder.messageRetentionPeriod;
        currentCallStartedAt = builder.currentCallStartedAt == null ? 0 : builder.currentCallStartedAt;
        currentCallJoinedAt = builder.currentCallJoinedAt == null ? 0 : builder.currentCallJoinedAt;
        currentCallBannerMessage = builder.currentCallBannerMessage;
        conferenceCallCode = builder.conferenceCallCode;
        editable = builder.editable;
        markedUnread = builder.markedUnread;
        description = builder.description;
    }

    /**
     * Builds a plain copy of a server conversation with no local context. The local ID and both
     * sync markers stay 0, the archive state keeps the builder default UNARCHIVED, and call fields
     * are never set, so both call times end up 0. Boxed server values go through the OrNull
     * setters.
     */
    public static ConversationInfo fromConversation(Conversation prividor) {
        ConversationInfo.Builder builder = newBuilder();
        builder.setRemoteIdOrNull(prividor.getId());
        builder.setTitle(prividor.getTitle());
        builder.setParticipants(prividor.getDisplayParticipants());
        builder.setSummary(prividor.getBody());
        builder.setTimestamp(prividor.getTimestampMillis());
        builder.setOneToOneOrNull(prividor.isOneToOne());
        builder.setFirstMessageIdOrNull(prividor.getFirstMessageId());
        builder.setFirstUnexpiredOrNull(prividor.getFirstUnexpiredMessageId());
        builder.setLastMessageIdOrNull(prividor.getLastMessageId());
        builder.setMutedUntil(prividor.getMutedUntilMillis());
        builder.setOfficialOrNull(prividor.isOfficial());
        builder.setShareableOrNull(prividor.getShareable());
        builder.setShareUrl(prividor.getShareUrl());
        builder.setMessageRetentionPeriod(prividor.getMessageRetentionPeriod());
        builder.setConferenceCallCode(prividor.getConferenceCallCode());
        builder.setEditable(prividor.getEditable());
        builder.setMarkedUnread(prividor.isMarkedUnread());
        builder.setDescription(prividor.getDescription());
        return builder.build();
    }

    /**
     * Merges a freshly fetched server conversation with the locally stored version, which may be
     * null for a new conversation. Most display fields come from the server. Participants, the
     * local ID, a pending archive state and the sync markers come from previous. Call state and
     * the sync markers also depend on fetchDirection.
     */
    public static ConversationInfo fromConversationWithPrevious(Conversation prividor,
                                                                ConversationInfo previous, ConversationStore.FetchDirection fetchDirection) {
        // Fails fast on a server record without a timestamp, before any builder work is done.
        Preconditions.checkNotNull(prividor.getTimestamp(), "Received conversation without a timestamp");

        // The server's archived flag is a nullable Boolean: only an explicit true gives ARCHIVED,
        // while both null and false give UNARCHIVED.
        final ArchiveState archivedState = (prividor.isArchived() != null && prividor.isArchived())
                ? ArchiveState.ARCHIVED : ArchiveState.UNARCHIVED;
        // RECENTLY_ARCHIVED and READY_TO_CONFIRM_ARCHIVED exist only locally. When previous holds
        // either one, it wins over the server value, so a refresh does not reset an archive that
        // is still pending.
        final boolean previousArchiveStateVolatile = previous != null && (
                previous.getArchivedState() == ArchiveState.RECENTLY_ARCHIVED ||
                        previous.getArchivedState() == ArchiveState.READY_TO_CONFIRM_ARCHIVED);

        ConversationInfo.Builder builder = newBuilder();
        builder.setRemoteIdOrNull(prividor.getId());
        builder.setTitle(prividor.getTitle());
        // Participants text is not read from the server record here. It is kept from previous, or
        // set to an empty string for a new conversation.
        builder.setParticipants(previous == null ? "" : previous.getParticipants());
        builder.setSummary(prividor.getBody());
        builder.setTimestamp(prividor.getTimestampMillis());
        builder.setOneToOneOrNull(prividor.isOneToOne());
        builder.setFirstMessageIdOrNull(prividor.getFirstMessageId());
        builder.setFirstUnexpiredOrNull(prividor.getFirstUnexpiredMessageId());
        builder.setLastMessageIdOrNull(prividor.getLastMessageId());
        builder.setMutedUntil(prividor.getMutedUntilMillis());
        builder.setArchivedState(previousArchiveStateVolatile ? previous.getArchivedState() : archivedState);
        builder.setOfficialOrNull(prividor.isOfficial());
        builder.setShareableOrNull(prividor.getShareable());
        builder.setShareUrl(prividor.getShareUrl());
        builder.setMessageRetentionPeriod(prividor.getMessageRetentionPeriod());
        builder.setConferenceCallCode(prividor.getConferenceCallCode());
        builder.setEditable(prividor.getEditable());
        builder.setMarkedUnread(prividor.isMarkedUnread());
        builder.setDescription(prividor.getDescription());
        // Call state takes one of three paths. If the server sent a current call, each time is
        // copied only when present, so an absent time stays null in the builder and becomes 0. If
        // no call was sent and this is a new conversation or a NEWER fetch, everything is cleared.
        // In any other case, previous call values are carried over unchanged.
        if (prividor.getCurrentCall() != null) {
            if (prividor.getCurrentCall().getStartedAt() != null) {
                builder.setCurrentCallStartedAt(prividor.getCurrentCall().getStartedAt().getMillis());
            }
            if (prividor.getCurrentCall().getJoinedAt() != null) {
                builder.setCurrentCallJoinedAt(prividor.getCurrentCall().getJoinedAt().getMillis());
            }
            builder.setCurrentCallBannerMessage(prividor.getCurrentCall().getBannerMessage());
        } else if (previous == null || fetchDirection == ConversationStore.FetchDirection.NEWER) {
            // No current call received: clear the call state
            builder.setCurrentCallStartedAt(0);
            builder.setCurrentCallJoinedAt(0);
            builder.setCurrentCallBannerMessage((String) null);
        } else {
            // Retain the previous call state
            builder.setCurrentCallStartedAt(previous.getCurrentCallStartedAt());
            builder.setCurrentCallJoinedAt(previous.getCurrentCallJoinedAt());
            builder.setCurrentCallBannerMessage(previous.getCurrentCallBannerMessage());
        }

        // The sync markers start at 0, meaning nothing is synced yet, and then take previous's
        // values. They can only widen below, never shrink.
        long earliestSynchronizedRemoteMessageId = 0L;
        long latestSynchronizedRemoteMessageId = 0L;
        if (previous != null) {
            builder.setLocalId(previous.getLocalId());
            earliestSynchronizedRemoteMessageId = previous.getEarliestSynchronizedRemoteMessageId();
            latestSynchronizedRemoteMessageId = previous.getLatestSynchronizedRemoteMessageId();
        }
        List<Message> messages = prividor.getMessages();
        if (messages != null && !messages.isEmpty()) {
            // A conversation with no sync markers yet takes both bounds from this batch of
            // messages, whatever fetchDirection says.
            boolean updateBoth = earliestSynchronizedRemoteMessageId == 0 && latestSynchronizedRemoteMessageId == 0;
            if (updateBoth || fetchDirection.includesMessages()) {
                long earliest = Message.earliestMessageId(messages);
                // The earliest marker only moves down. With a stored earliest of 500 and a batch
                // whose smallest ID is 300, it becomes 300. A batch starting at 600 leaves it at
                // 500. A non-positive batch minimum is ignored.
                if (earliest > 0 && (earliestSynchronizedRemoteMessageId == 0 || earliest < earliestSynchronizedRemoteMessageId)) {
                    earliestSynchronizedRemoteMessageId = earliest;
                }
            }
            if (updateBoth || fetchDirection.refreshesConversation()) {
                long latest = Message.latestMessageId(messages);
                // The latest marker only moves up. With a stored value of 900 and a batch maximum
                // of 1000, it becomes 1000. A batch maximum of 800 leaves 900.
                if (latest > latestSynchronizedRemoteMessageId) {
                    latestSynchronizedRemoteMessageId = latest;
                }
            }
        }
        builder.setEarliestSynchronizedRemoteMessageId(earliestSynchronizedRemoteMessageId);
        builder.setLatestSynchronizedRemoteMessageId(latestSynchronizedRemoteMessageId);

        return builder.build();
    }

    /**
     * Prefixes the body with the sender's display name and a colon, so a sender named Ann and body
     * "hi" give "Ann: hi". The bare body is returned only when omitOnFirst and isFirst are both
     * true.
     */
    public static String withSenderPrefix(final Contact sender, final String body,
                                          final boolean omitOnFirst, final boolean isFirst) {
        return omitOnFirst && isFirst ? body : sender.getDisplayName() + ": " + body;
    }

    /**
     * For a one-to-one conversation, returns the label of the first member other than the account
     * owner, computed against the account's email domain, or null if there is no such member. For
     * a group with a non-null title, it returns the participants text. Every other case gives
     * null.
     */
    private String fallbackName() {
        if (oneToOne) {
            final Contact member = findRelatedBuilder();
            if (member != null) {
                return member.getLabelFor(
                        AccountManager.getInstance().requireAccountData().getEmailDomain());
            }
        } else if (title != null) {
            return participants;
        }
        return null;
    }

    /**
     * Check whether the local conversation DB hasn't fully synced history from the server
     */
    public boolean isSyncPending() {
        // With firstUnexpired 100, an earliest sync of 150 gives true, 100 gives false, and 0
        // gives true. A zero remote ID or a zero firstUnexpired always gives false.
        return remoteId != 0
                && firstUnexpiredRemoteMessageId != 0
                && (earliestSynchronizedRemoteMessageId == 0
                || firstUnexpiredRemoteMessageId < earliestSynchronizedRemoteMessageId);
    }

    /**
     * With a non-zero remote ID, this is true when firstUnexpired is 0 or larger than firstRemote.
     * For example, first 10 and firstUnexpired 15 give true, while both at 10 give false.
     */
    public boolean hasUnreadBeyondFirst() {
        return remoteId != 0 && (firstUnexpiredRemoteMessageId == 0
                || firstUnexpiredRemoteMessageId > firstRemoteMessageId);
    }

    /**
     * A joined time of 0, which the constructor substitutes for an unset value, means not joined.
     */
    public boolean isJoined() {
        return getCurrentCallJoinedAt() > 0;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * A start time of 0 means no current call.
     */
    public boolean hasCallStarted() {
        return getCurrentCallStartedAt() > 0;
    }

    public boolean isMarkedUnread() {
        return markedUnread;
    }

    /**
     * mutedUntil is a wall-clock time in milliseconds compared against now. A value of 0 or any
     * past time reads as not muted.
     */
    public boolean isMuted() {
        return System.currentTimeMillis() < mutedUntil;
    }

    public boolean isOfficial() {
        return official;
    }

    public boolean isOneToOne() {
        return oneToOne;
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * Needs both a recorded join time and a connected call manager from the AccountManager
     * singleton.
     */
    public boolean canJoinCurrentCall() {
        return isJoined() && AccountManager.getInstance().getCallManager().isConnected();
    }

    public long getLocalId() {
        return localId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getFirstRemoteMessageId() {
        return firstRemoteMessageId;
    }

    public long getFirstUnexpiredRemoteMessageId() {
        return firstUnexpiredRemoteMessageId;
    }

    public long getLastRemoteMessageId() {
        return lastRemoteMessageId;
    }

    public long getEarliestSynchronizedRemoteMessageId() {
        return earliestSynchronizedRemoteMessageId;
    }

    public Long getMessageRetentionPeriod() {
        return messageRetentionPeriod;
    }

    /**
     * A null per-conversation period defers to the domain retention period in the account data.
     * Any stored value, including a negative one, is returned as is.
     */
    public long getRetentionPeriodOrDefault() {
        if (messageRetentionPeriod == null) {
            return AccountManager.getInstance().requireAccountData().getDomainMessageRetentionPeriod();
        }
        return messageRetentionPeriod;
    }

    /**
     * Stored messages of this conversation that are past its retention period (seconds); 0 when
     * the period is negative, i.e. messages never expire.
     */
    public int getCount() {
        // The retention value is in seconds and is multiplied by 1000 to get a millisecond cutoff.
        // For example, 86400 gives a cutoff 86,400,000 ms before now. The result is the number of
        // message IDs for this local conversation that the afterTimestamp query returns for that
        // cutoff.
        long retention = getRetentionPeriodOrDefault();
        // A negative retention returns 0 before any database query is made.
        if (retention < 0L) return 0;
        ConversationStore data = AccountManager.getInstance().requireAccountData();
        return data.messageQuery().byConversation(localId)
                .afterTimestamp(System.currentTimeMillis() - retention * 1000L).queryIds(data.getDatabase()).length;
    }

    public long getLatestSynchronizedRemoteMessageId() {
        return latestSynchronizedRemoteMessageId;
    }

    public long getMutedUntil() {
        return mutedUntil;
    }

    public String getParticipants() {
        return participants;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public long getCurrentCallStartedAt() {
        return currentCallStartedAt;
    }

    public long getCurrentCallJoinedAt() {
        return currentCallJoinedAt;
    }

    public String getCurrentCallBannerMessage() {
        return currentCallBannerMessage;
    }

    public ArchiveState getArchivedState() {
        return archivedState;
    }

    public String getConferenceCallCode() {
        return conferenceCallCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies every field into a fresh builder, so a caller can change a few values and build a
     * modified snapshot. Call times go through the long setters and stay non-null.
     */
    public Builder toBuilder() {
        ConversationInfo.Builder builder = newBuilder();
        builder.setLocalId(localId);
        builder.setRemoteId(remoteId);
        builder.setTitle(title);
        builder.setParticipants(participants);
        builder.setSummary(summary);
        builder.setTimestamp(timestamp);
        builder.setOneToOne(oneToOne);
        builder.setFirstRemoteMessageId(firstRemoteMessageId);
        builder.setFirstUnexpiredRemoteMessageId(firstUnexpiredRemoteMessageId);
        builder.setLastRemoteMessageId(lastRemoteMessageId);
        builder.setEarliestSynchronizedRemoteMessageId(earliestSynchronizedRemoteMessageId);
        builder.setLatestSynchronizedRemoteMessageId(latestSynchronizedRemoteMessageId);
        builder.setMutedUntil(mutedUntil);
        builder.setArchivedState(archivedState);
        builder.setOfficial(official);
        builder.setShareable(shareable);
        builder.setShareUrl(shareUrl);
        builder.setMessageRetentionPeriod(messageRetentionPeriod);
        builder.setCurrentCallStartedAt(currentCallStartedAt);
        builder.setCurrentCallJoinedAt(currentCallJoinedAt);
        builder.setCurrentCallBannerMessage(currentCallBannerMessage);
        builder.setConferenceCallCode(conferenceCallCode);
        builder.setEditable(editable);
        builder.setMarkedUnread(markedUnread);
        builder.setDescription(description);
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares all fields except markedUnread and description, longs and booleans by value and
     * strings through null-aware equals. The archive state is compared by identity, since enum
     * constants are singletons.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationInfo)) {
            return false;
        }

        final ConversationInfo that = (ConversationInfo) o;

        if (localId != that.localId) {
            return false;
        }
        if (remoteId != that.remoteId) {
            return false;
        }
        if (timestamp != that.timestamp) {
            return false;
        }
        if (oneToOne != that.oneToOne) {
            return false;
        }
        if (firstRemoteMessageId != that.firstRemoteMessageId) {
            return false;
        }
        if (firstUnexpiredRemoteMessageId != that.firstUnexpiredRemoteMessageId) {
            return false;
        }
        if (lastRemoteMessageId != that.lastRemoteMessageId) {
            return false;
        }
        if (earliestSynchronizedRemoteMessageId != that.earliestSynchronizedRemoteMessageId) {
            return false;
        }
        if (latestSynchronizedRemoteMessageId != that.latestSynchronizedRemoteMessageId) {
            return false;
        }
        if (mutedUntil != that.mutedUntil) {
            return false;
        }
        if (official != that.official) {
            return false;
        }
        if (shareable != that.shareable) {
            return false;
        }
        if (currentCallStartedAt != that.currentCallStartedAt) {
            return false;
        }
        if (currentCallJoinedAt != that.currentCallJoinedAt) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (participants != null ? !participants.equals(that.participants) : that.participants != null) {
            return false;
        }
        if (summary != null ? !summary.equals(that.summary) : that.summary != null) {
            return false;
        }
        if (archivedState != that.archivedState) {
            return false;
        }
        if (shareUrl != null ? !shareUrl.equals(that.shareUrl) : that.shareUrl != null) {
            return false;
        }
        if (messageRetentionPeriod != null
                ? !messageRetentionPeriod.equals(that.messageRetentionPeriod) :
                that.messageRetentionPeriod != null) {
            return false;
        }
        if (currentCallBannerMessage != null
                ? !currentCallBannerMessage.equals(that.currentCallBannerMessage)
                : that.currentCallBannerMessage != null) {
            return false;
        }
        if (conferenceCallCode != null
                ? !conferenceCallCode.equals(that.conferenceCallCode)
                : that.conferenceCallCode != null) {
            return false;
        }
        return editable == that.editable;

    }

    /**
     * Folds exactly the fields that equals compares, so equal objects hash alike. A field added to
     * one of the two methods needs adding to the other.
     */
    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its upper 32 bits into its lower 32, the same
        // mixing Long.hashCode uses.
        int result = (int) (localId ^ (localId >>> 32));
        result = 31 * result + (int) (remoteId ^ (remoteId >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (participants != null ? participants.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (oneToOne ? 1 : 0);
        result = 31 * result + (int) (firstRemoteMessageId ^ (firstRemoteMessageId >>> 32));
        result = 31 * result + (int) (firstUnexpiredRemoteMessageId
                ^ (firstUnexpiredRemoteMessageId >>> 32));
        result = 31 * result + (int) (lastRemoteMessageId ^ (lastRemoteMessageId >>> 32));
        result = 31 * result + (int) (earliestSynchronizedRemoteMessageId
                ^ (earliestSynchronizedRemoteMessageId >>> 32));
        result = 31 * result + (int) (latestSynchronizedRemoteMessageId
                ^ (latestSynchronizedRemoteMessageId >>> 32));
        result = 31 * result + (int) (mutedUntil ^ (mutedUntil >>> 32));
        result = 31 * result + (archivedState != null ? archivedState.hashCode() : 0);
        result = 31 * result + (official ? 1 : 0);
        result = 31 * result + (shareable ? 1 : 0);
        result = 31 * result + (shareUrl != null ? shareUrl.hashCode() : 0);
        result = 31 * result + (messageRetentionPeriod != null ?
                messageRetentionPeriod.hashCode() : 0);
        result = 31 * result + (int) (currentCallStartedAt ^ (currentCallStartedAt >>> 32));
        result = 31 * result + (int) (currentCallJoinedAt ^ (currentCallJoinedAt >>> 32));
        result = 31 * result +
                (currentCallBannerMessage != null ? currentCallBannerMessage.hashCode() : 0);
        result = 31 * result + (conferenceCallCode != null ? conferenceCallCode.hashCode() : 0);
        result = 31 * result + (editable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConversationInfo{" +
                "_id=" + localId +
                ", _remoteId=" + remoteId +
                ", _title='" + title + '\'' +
                ", _participants='" + participants + '\'' +
                ", _summary='" + summary + '\'' +
                ", _timestamp=" + timestamp +
                ", _oneToOne=" + oneToOne +
                ", _firstRemoteMessageId=" + firstRemoteMessageId +
                ", _firstUnexpiredRemoteMessageId=" + firstUnexpiredRemoteMessageId +
                ", _lastRemoteMessageId=" + lastRemoteMessageId +
                ", _earliestSynchronizedRemoteMessageId=" + earliestSynchronizedRemoteMessageId +
                ", _latestSynchronizedRemoteMessageId=" + latestSynchronizedRemoteMessageId +
                ", _mutedUntil=" + mutedUntil +
                ", _archivedState=" + archivedState +
                ", _official=" + official +
                ", _shareable=" + shareable +
                ", _shareUrl='" + shareUrl + '\'' +
                ", _messageRetentionPeriod=" + messageRetentionPeriod +
                ", _currentCallStartedAt=" + currentCallStartedAt +
                ", _currentCallJoinedAt=" + currentCallJoinedAt +
                ", _currentCallBannerMessage='" + currentCallBannerMessage + "'" +
                ", _conferenceCallCode='" + conferenceCallCode + '\'' +
                ", _editable=" + editable +
                '\'' +
                '}';
    }

    /**
     * Find the first member of this conversation other than ourselves.
     */
    public Contact findRelatedBuilder() {
        // Scans the contacts stored for this local conversation and returns the first one whose ID
        // differs from the account owner's contact ID. An empty list, or one holding only the
        // owner, gives null.
        ConversationStore data = AccountManager.getInstance().requireAccountData();
        List<Contact> members = data.getConversationContacts(localId);
        long myContactId = data.getOwnContactId();
        for (Contact member : members) {
            if (member.getId() != myContactId) {
                return member;
            }
        }
        return null;
    }

    /**
     * With a non-empty summary: if the conversation has pending messages the summary is returned,
     * otherwise the body of the latest stored message. With an empty summary, a deleted latest
     * message yields a formatted deleted label built from its deletion time. Every case not
     * covered falls back to fallbackName.
     */
    public String resolveTitle() {
        if (!StringUtils.isEmpty(summary)) {
            ConversationStore data = AccountManager.getInstance().requireAccountData();
            if (data.hasPendingMessages(localId)) {
                return summary;
            }
            MessageInfo latest = data.getLatestMessageRecord(localId);
            if (latest != null) {
                return latest.getBody();
            }
        } else {
            MessageInfo latest = AccountManager.getInstance().requireAccountData()
                    .getLatestMessageRecord(localId);
            if (latest != null && latest.isDeleted()) {
                return TimeFormats.formatDeletedLabel(AccountManager.getInstance().getContext(),
                        latest.getDeletedAt());
            }
        }
        return fallbackName();
    }

    @Override
    public AvatarIconSource getAvatarHandler() {
        return this;
    }

    @Override
    public long getAvatarHash() {
        return getRemoteId();
    }

    @Override
    public String getDisplayName() {
        // One-to-one conversations always show the participants text. Groups show the title unless
        // it is empty, in which case the participants text is shown instead.
        return (StringUtils.isEmpty(title) || oneToOne) ? participants : title;
    }

    @Override
    public IconKind getIconResource() {
        // The icon kind depends only on the official flag. One-to-one conversations also get a
        // group icon kind here.
        return isOfficial() ? IconKind.OFFICIAL_GROUP : IconKind.GROUP;
    }

    /**
     * The write order is the wire format. The Parcel constructor must read the same fields in
     * exactly this order and type, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localId);
        dest.writeLong(remoteId);
        dest.writeString(title);
        dest.writeString(participants);
        dest.writeString(summary);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (oneToOne ? 1 : 0));
        dest.writeLong(firstRemoteMessageId);
        dest.writeLong(firstUnexpiredRemoteMessageId);
        dest.writeLong(lastRemoteMessageId);
        dest.writeLong(earliestSynchronizedRemoteMessageId);
        dest.writeLong(latestSynchronizedRemoteMessageId);
        dest.writeLong(mutedUntil);
        // A null state is written as -1. Otherwise the ordinal is written, not the code.
        dest.writeInt(archivedState == null ? -1 : archivedState.ordinal());
        dest.writeByte((byte) (official ? 1 : 0));
        dest.writeByte((byte) (shareable ? 1 : 0));
        dest.writeString(shareUrl);
        // The boxed retention period travels as a decimal string so that null survives the trip.
        // The constructor parses it back with Long.valueOf.
        dest.writeString(
                messageRetentionPeriod == null ? null : String.valueOf(messageRetentionPeriod));
        dest.writeLong(currentCallStartedAt);
        dest.writeLong(currentCallJoinedAt);
        dest.writeString(currentCallBannerMessage);
        dest.writeString(conferenceCallCode);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (markedUnread ? 1 : 0));
        dest.writeString(description);
    }

    public static final Parcelable.Creator<ConversationInfo> CREATOR
            = new Parcelable.Creator<ConversationInfo>() {
        public ConversationInfo createFromParcel(Parcel source) {
            return new ConversationInfo(source);
        }

        public ConversationInfo[] newArray(int size) {
            return new ConversationInfo[size];
        }
    };

    /**
     * Reads the fields back in the exact order writeToParcel wrote them. Unlike the builder
     * constructor, it accepts a null archive state.
     */
    protected ConversationInfo(final Parcel in) {
        localId = in.readLong();
        remoteId = in.readLong();
        title = in.readString();
        participants = in.readString();
        summary = in.readString();
        timestamp = in.readLong();
        oneToOne = in.readByte() != 0;
        firstRemoteMessageId = in.readLong();
        firstUnexpiredRemoteMessageId = in.readLong();
        lastRemoteMessageId = in.readLong();
        earliestSynchronizedRemoteMessageId = in.readLong();
        latestSynchronizedRemoteMessageId = in.readLong();
        mutedUntil = in.readLong();
        final int archiveState = in.readInt();
        // -1 restores null. Any other value indexes values() by ordinal, so an out-of-range number
        // throws ArrayIndexOutOfBoundsException.
        archivedState = archiveState == -1 ? null : ArchiveState.values()[archiveState];
        official = in.readByte() != 0;
        shareable = in.readByte() != 0;
        shareUrl = in.readString();
        final String retentionPeriod = in.readString();
        messageRetentionPeriod = retentionPeriod != null ? Long.valueOf(retentionPeriod) : null;
        currentCallStartedAt = in.readLong();
        currentCallJoinedAt = in.readLong();
        currentCallBannerMessage = in.readString();
        conferenceCallCode = in.readString();
        editable = in.readByte() != 0;
        markedUnread = in.readByte() != 0;
        description = in.readString();
    }

    /**
     * Helper class for constructing a conversation info object.
     */
    public static final class Builder {
        private long localId;
        private long remoteId;
        private String title;
        private String participants;
        private String summary;
        private long timestamp;
        private boolean oneToOne;
        private long firstRemoteMessageId;
        private long firstUnexpiredRemoteMessageId;
        private long lastRemoteMessageId;
        private long earliestSynchronizedRemoteMessageId;
        private long latestSynchronizedRemoteMessageId;
        private long mutedUntil;
        /**
         * Defaults to UNARCHIVED, so a builder that never sets a state still produces a non-null
         * one.
         */
        private ArchiveState archivedState = ArchiveState.UNARCHIVED;
        private boolean official;
        private boolean shareable;
        private String shareUrl;
        private Long messageRetentionPeriod;
        /**
         * Both call times are boxed so that "never set" (null) can be told apart from a set value.
         * The outer constructor turns null into 0.
         */
        private Long currentCallStartedAt;
        private Long currentCallJoinedAt;
        private String currentCallBannerMessage;
        private String conferenceCallCode;
        /**
         * Defaults to editable, so fromConversationWithPrevious and fromConversation only change
         * it when the server value is applied.
         */
        private boolean editable = true;
        private boolean markedUnread;
        private String description;

        /**
         * The OrNull setters accept the server's boxed values and unbox them through
         * PrimitiveUtils before delegating to the primitive setter.
         */
        public Builder setOfficialOrNull(final Boolean official) {
            return setOfficial(PrimitiveUtils.unboxBoolean(official));
        }

        public Builder setLocalId(final long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setRemoteIdOrNull(final Long remoteId) {
            return setRemoteId(PrimitiveUtils.unboxLong(remoteId));
        }

        public Builder setOfficial(final boolean official) {
            this.official = official;
            return this;
        }

        public Builder setShareableOrNull(final Boolean shareable) {
            return setShareable(PrimitiveUtils.unboxBoolean(shareable));
        }

        public Builder setShareable(final boolean shareable) {
            this.shareable = shareable;
            return this;
        }

        public Builder setShareUrl(final String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public Builder setRemoteId(final long remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setSummary(final String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setTimestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setParticipants(String participants) {
            this.participants = participants;
            return this;
        }

        public Builder setOneToOneOrNull(final Boolean oneToOne) {
            return setOneToOne(PrimitiveUtils.unboxBoolean(oneToOne));
        }

        public Builder setOneToOne(final boolean oneToOne) {
            this.oneToOne = oneToOne;
            return this;
        }

        public Builder setFirstMessageIdOrNull(final Long firstMessageId) {
            return setFirstRemoteMessageId(PrimitiveUtils.unboxLong(firstMessageId));
        }

        public Builder setFirstRemoteMessageId(final long firstMessageId) {
            this.firstRemoteMessageId = firstMessageId;
            return this;
        }

        public Builder setFirstUnexpiredOrNull(final Long firstUnexpiredRemoteMessageId) {
            return setFirstUnexpiredRemoteMessageId(
                    PrimitiveUtils.unboxLong(firstUnexpiredRemoteMessageId));
        }

        public Builder setFirstUnexpiredRemoteMessageId(final long firstUnexpiredRemoteMessageId) {
            this.firstUnexpiredRemoteMessageId = firstUnexpiredRemoteMessageId;
            return this;
        }

        public Builder setLastMessageIdOrNull(final Long lastMessageId) {
            return setLastRemoteMessageId(PrimitiveUtils.unboxLong(lastMessageId));
        }

        public Builder setLastRemoteMessageId(final long lastMessageId) {
            this.lastRemoteMessageId = lastMessageId;
            return this;
        }

        public Builder setEarliestSynchronizedRemoteMessageId(final long earliestSyncMessageId) {
            this.earliestSynchronizedRemoteMessageId = earliestSyncMessageId;
            return this;
        }

        public Builder setLatestSynchronizedRemoteMessageId(final long latestSyncMessageId) {
            this.latestSynchronizedRemoteMessageId = latestSyncMessageId;
            return this;
        }

        public Builder setMutedUntil(final long mutedUntil) {
            this.mutedUntil = mutedUntil;
            return this;
        }

        public Builder setArchivedState(final ArchiveState archivedState) {
            // Rejects null, so a built instance always has a state unless it came from a parcel.
            Preconditions.checkArgument(archivedState != null);
            this.archivedState = archivedState;
            return this;
        }

        /**
         * Despite the parameter name, the value is matched against ArchiveState codes by fromCode.
         * Unknown values become UNARCHIVED.
         */
        public Builder setArchivedStateOrdinal(final int archiveStateOrdinal) {
            return setArchivedState(ArchiveState.fromCode(archiveStateOrdinal));
        }

        public Builder setMessageRetentionPeriod(final Long messageRetentionPeriod) {
            this.messageRetentionPeriod = messageRetentionPeriod;
            return this;
        }

        public Builder setCurrentCallStartedAt(final long currentCallStartedAt) {
            this.currentCallStartedAt = currentCallStartedAt;
            return this;
        }

        public Builder setCurrentCallJoinedAt(final long currentCallJoinedAt) {
            this.currentCallJoinedAt = currentCallJoinedAt;
            return this;
        }

        public Builder setCurrentCallBannerMessage(String currentCallBannerMessage) {
            this.currentCallBannerMessage = currentCallBannerMessage;
            return this;
        }

        public Builder setConferenceCallCode(String conferenceCallCode) {
            this.conferenceCallCode = conferenceCallCode;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setMarkedUnread(final boolean markedUnread) {
            this.markedUnread = markedUnread;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Performs no validation beyond the individual setters. Unset fields keep their defaults:
         * 0, false, null, UNARCHIVED, and editable true.
         */
        public ConversationInfo build() {
            return new ConversationInfo(this);
        }
    }
}
