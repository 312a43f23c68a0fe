/*
 * Holds the state of one conversation's timeline: the conversation, its messages, participant
 * contacts, participations and active participant ids. It also keeps indexes derived from these: a
 * contact-by-id map, the active id set and a set of clashing display names. setParticipants
 * rebuilds the map, and setActiveParticipants rebuilds the sets from that map, so participants
 * must be present first. Each message add or replace reruns applyParticipations, which recomputes
 * read and unread receipts on every message. Only the five source fields are parcelled, and the
 * reading constructor rebuilds the indexes.
 */
package com.prividor.android.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.model2.ParticipationInfo;
import app.core.util.CollectionUtils;
import app.core.util.Lists;
import app.core.util.Preconditions;

public class TimelineData implements Parcelable {

    /**
     * Restores through the Parcel constructor, which also recomputes the derived indexes.
     */
    public static final Creator<TimelineData> CREATOR = new Creator<TimelineData>() {
        @Override
        public TimelineData createFromParcel(Parcel source) {
            return new TimelineData(source);
        }

        @Override
        public TimelineData[] newArray(int size) {
            return new TimelineData[size];
        }
    };
    private ConversationInfo _conversation;
    private List<ParticipationInfo> _participations;
    private List<MessageInfo> _messages;
    private List<Contact> _participants;
    /**
     * The source list of active ids; _activeParticipantSet and _nameCollisionSet are derived from
     * it by updateActiveParticipants.
     */
    private long[] _activeParticipants;
    private Set<Long> _activeParticipantSet;
    /**
     * Holds first names, or first names with last initial, that two or more active participants
     * share.
     */
    private Set<String> _nameCollisionSet;
    /**
     * Maps contact id to contact, filled from _participants; entries are added or replaced but
     * never removed, so a contact dropped from a later list can still be found here.
     */
    private androidx.collection.LongSparseArray<Contact> _participantsMap;

    public ConversationInfo getConversation() {
        return _conversation;
    }

    public void setConversation(ConversationInfo conversation) {
        this._conversation = conversation;
    }

    public List<MessageInfo> getMessages() {
        return _messages;
    }

    /**
     * Replaces the list without recomputing receipts, unlike the add and replace methods below.
     */
    public void setMessages(List<MessageInfo> messages) {
        this._messages = messages;
    }

    /**
     * Returns the first participant that is neither the own contact nor deactivated, and throws
     * IllegalStateException when none qualifies.
     */
    public Contact getOtherParticipant() {
        Preconditions.checkNotNull(getConversation(), "Conversation is null");
        Preconditions.checkArgument(getConversation().isOneToOne(), "Conversation must be a one-to-one");

        long ownContactId = AccountManager.getInstance().requireAccountData().getOwnContactId();
        for (Contact contact : _participants) {
            if (contact.getId() == ownContactId || contact.isDeactivated())
                continue;
            return contact;
        }

        throw new IllegalStateException("Unable to find other contact in one-to-one conversation " + getConversation().getRemoteId());
    }

    public List<Contact> getParticipants() {
        return _participants;
    }

    /**
     * On an instance built with the empty constructor, this must run before setActiveParticipants,
     * because updateActiveParticipants reads the map built here.
     */
    public void setParticipants(List<Contact> participants) {
        this._participants = participants;
        rebuildParticipantsMap();
    }

    public List<ParticipationInfo> getParticipations() {
        return _participations;
    }

    public void setParticipations(List<ParticipationInfo> participations) {
        this._participations = participations;
    }

    /**
     * The derived map and sets stay null until setParticipants or setActiveParticipants runs.
     */
    public TimelineData() {
        _messages = Lists.newArrayList();
        _participants = Lists.newArrayList();
    }

    public TimelineData(ConversationInfo conversation, List<MessageInfo> messages, List<Contact> participants, List<ParticipationInfo> participations, long[] activeParticipants) {
        _conversation = conversation;
        _messages = messages;
        _participants = participants;
        _participations = participations;
        _activeParticipants = activeParticipants;
        // The map is built first because updateActiveParticipants looks contacts up in it;
        // activeParticipants must not be null at this point.
        rebuildParticipantsMap();
        updateActiveParticipants();
    }

    public long[] getActiveParticipants() {
        return _activeParticipants;
    }

    public int getActiveParticipantCount() {
        return _activeParticipants == null ? 0 : _activeParticipants.length;
    }

    /**
     * Every message mutator reruns applyParticipations over the whole list, so its cost grows with
     * the number of messages times the number of participations.
     */
    public void prependMessage(MessageInfo message) {
        _messages.add(0, message);
        applyParticipations();
    }

    public void appendMessages(List<MessageInfo> messages) {
        _messages.addAll(messages);
        applyParticipations();
    }

    public void replaceMessages(List<MessageInfo> messages) {
        _messages.clear();
        _messages.addAll(messages);
        applyParticipations();
    }

    public void prependMessages(List<MessageInfo> messages) {
        _messages.addAll(0, messages);
        applyParticipations();
    }

    public void setActiveParticipants(long... activeParticipants) {
        _activeParticipants = activeParticipants;
        updateActiveParticipants();
    }

    public Contact getParticipant(long contactId) {
        // Returns null for an id that is not in the map.
        return _participantsMap.get(contactId);
    }

    public boolean hasNameCollision(String name) {
        return _nameCollisionSet != null && _nameCollisionSet.contains(name);
    }

    /**
     * Recomputes receipts on every message from scratch; when either list is null or empty it
     * returns early and leaves existing receipts untouched.
     */
    public void applyParticipations() {
        if ((_participations == null) || (_participations.isEmpty()) || (_messages == null) || (_messages.isEmpty()))
            return;

        final long ownContactId = AccountManager.getInstance().requireAccountData().getOwnContactId();
        for (MessageInfo messageInfo : _messages) {
            messageInfo.clearReceipts();
            int unreadReceipts = 0;

            // Other active participants get a read receipt; at most two unread receipts are added per message
            for (ParticipationInfo participationInfo : _participations) {
                // Uses _activeParticipantSet, which only updateActiveParticipants creates; until then no one counts as active.
                if ((participationInfo.getContactId() != ownContactId) && (participationInfo.getContactId() != messageInfo.getContactId()) && (_activeParticipantSet != null) && (_activeParticipantSet.contains(participationInfo.getContactId()))) {
                    // Example: a participant whose last viewed remote id is 500 gets a read
                    // receipt on messages with remote id 500 or lower, and an unread receipt on
                    // 501 only if fewer than two were already added for that message.
                    if (participationInfo.getLastViewedRemoteMessageId() >= messageInfo.getRemoteId()) {
                        messageInfo.addReadReceipt(participationInfo.getContactId());
                    } else if (unreadReceipts < 2) {
                        messageInfo.addUnreadReceipt(participationInfo.getContactId());
                        unreadReceipts++;
                    }
                }
            }
        }
    }

    /**
     * The map is created once, with an initial capacity taken from the first list it sees.
     */
    private void rebuildParticipantsMap() {
        if (_participantsMap == null) {
            _participantsMap = new androidx.collection.LongSparseArray<>(_participants.size());
        }

        for (Contact contact : _participants) {
            _participantsMap.put(contact.getId(), contact);
        }
    }

    /**
     * Rebuilds the active id set and the collision set from _activeParticipants; ids that have no
     * contact in the map are skipped.
     */
    private void updateActiveParticipants() {
        if (_activeParticipantSet == null) {
            _activeParticipantSet = new HashSet<>();
        }

        if (_nameCollisionSet == null) {
            _nameCollisionSet = CollectionUtils.newHashSet();
        }

        _activeParticipantSet.clear();
        _nameCollisionSet.clear();

        for (long id : _activeParticipants) {
            _activeParticipantSet.add(id);
        }

        // seenSet mixes both name forms seen so far; each entry added to the collision set comes
        // from the later of two matching contacts in HashSet iteration order.
        Set<String> seenSet = CollectionUtils.newHashSet();
        for (Long id : _activeParticipantSet) {
            Contact contact = _participantsMap.get(id);
            if (contact == null) {
                continue;
            }

            String name = contact.getFirstName();
            String fullName = contact.getFirstNameWithLastInitial();

            // Example: if Anna Berg and Anna Cole are both active and share Anna, the later one's
            // first-name-or-address is added; Anna B. and Anna C. differ, so nothing is added for
            // the initial form.
            if (seenSet.contains(name)) {
                _nameCollisionSet.add(contact.getFirstNameOrAddress());
            }

            if (seenSet.contains(fullName)) {
                _nameCollisionSet.add(contact.getFirstNameWithLastInitial());
            }

            seenSet.add(name);
            seenSet.add(fullName);
        }
    }

    /**
     * Reads fields in the same order that writeToParcel writes them; changing one order without
     * the other misreads the data.
     */
    protected TimelineData(Parcel in) {
        this._conversation = in.readParcelable(ConversationInfo.class.getClassLoader());
        this._messages = in.createTypedArrayList(MessageInfo.CREATOR);
        this._participants = in.createTypedArrayList(Contact.CREATOR);
        this._participations = in.createTypedArrayList(ParticipationInfo.CREATOR);
        this._activeParticipants = in.createLongArray();
        rebuildParticipantsMap();
        // With no active ids the derived sets stay null, and hasNameCollision and
        // applyParticipations treat that as empty.
        if (_activeParticipants != null) {
            updateActiveParticipants();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this._conversation, 0);
        dest.writeTypedList(this._messages);
        dest.writeTypedList(this._participants);
        dest.writeTypedList(this._participations);
        dest.writeLongArray(this._activeParticipants);
    }

    @Override
    public String toString() {
        return "TimelineData{" +
                "_conversation=" + _conversation +
                ", _messages=" + _messages +
                ", _participants=" + _participants +
                ", _participations=" + _participations +
                ", _activeParticipantSet=" + _activeParticipantSet +
                ", _nameCollisionSet=" + _nameCollisionSet +
                ", _participantsMap=" + _participantsMap +
                ", _activeParticipants=" + Arrays.toString(_activeParticipants) +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes only the five source fields; equals also compares the derived sets, which are
        // computed from those same fields.
        int result = (_conversation != null ? _conversation.hashCode() : 0);
        result = 31 * result + _messages.hashCode();
        result = 31 * result + _participants.hashCode();
        result = 31 * result + _participations.hashCode();
        result = 31 * result + Arrays.hashCode(_activeParticipants);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof TimelineData))
            return false;

        TimelineData that = (TimelineData) o;

        if (!Arrays.equals(_activeParticipants, that._activeParticipants))
            return false;

        if ((_conversation != null) ? !_conversation.equals(that._conversation) : that._conversation != null)
            return false;

        if (!_messages.equals(that._messages))
            return false;

        if (!_participants.equals(that._participants))
            return false;

        if (!_participations.equals(that._participations))
            return false;

        if (!_activeParticipantSet.equals(that._activeParticipantSet))
            return false;

        return _nameCollisionSet.equals(that._nameCollisionSet);
    }
}
