/*
 * Holds one conversation as a response object whose getters carry @JsonGetter, and most fields are
 * boxed so that an unset value stays null. An instance is filled in one of three ways: the empty
 * constructor followed by setters, buildConversation from a ConversationInfo plus contacts and a
 * message, or the copy constructor. Timestamp and mute-until values pass through the inherited
 * normalizeTimestamp on the way in, and the millis getters turn a missing value into 0L.
 * TIMESTAMP_COMPARATOR sorts instances by timestamp, and getFirstOtherEmailAddress reads the
 * participations list to find the other party.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.Comparator;
import java.util.List;

import app.core.util.Lists;
import app.model2.ConversationInfo;
import app.model2.Contact;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

/**
 * Represents information about a conversation.
 *
 */
public class Conversation extends ResponseObject
{
    /**
     * Orders conversations ascending by their timestamp.
     */
    public static final Comparator<? super Conversation> TIMESTAMP_COMPARATOR =
            new Comparator<Conversation>()
            {
                @Override
                public int compare(final Conversation lhs, final Conversation rhs)
                {
                    // The left-hand timestamp must be set, because compareTo is called on it
                    // directly; unlike getTimestampMillis, nothing here maps a missing timestamp
                    // to 0.
                    return lhs.getTimestamp().compareTo(rhs.getTimestamp());
                }
            };

    /**
     * Null means the flag was never set; isMarkedUnread reports that case as false rather than
     * null.
     */
    private Boolean _markedUnread;

    private Long _id;
    private String _body;
    private String _avatarUrl;
    private String _conferenceCallCode;
    private CurrentCall _currentCall;
    private String _displayParticipants;
    /**
     * Primitive, so it is false until setEditable is called, and it is never null.
     */
    private boolean _editable;
    private List<Message> _messages;
    private Long _firstMessageId;
    private List<Talker> _talkers;
    private Long _participantCount;
    private List<Participation> _participations;
    private Long _messageRetentionPeriod;
    private Long _firstUnexpiredMessageId;
    private Long _lastMessageId;
    private String _title;
    private Message _message;
    /**
     * Written by setTimestamp only after normalizeTimestamp; the copy constructor takes the
     * source's value as is.
     */
    private DateTime _timestamp;
    private Boolean _oneToOne;
    private Boolean _archived;
    private Boolean _official;
    private Boolean _shareable;
    private String _description;
    private String _externalId;
    private String _shareUrl;

    private SearchHighlights _searchHighlights;

    /**
     * Primitive, so it reads as 0 until setTotal is called.
     */
    private int _total;
    private DateTime _mutedUntil;

    /**
     * Fills only what ConversationInfo, the contacts and the message supply; id, body, timestamp,
     * participations, messages, the message id fields, share data and mute time stay at their
     * defaults. Every element of talkers is read, so the list must not be null.
     */
    public static Conversation buildConversation(ConversationInfo conversationInfo, List<Contact> talkers, Message message)
    {
        Conversation conversation = new Conversation();

        conversation.setTitle(conversationInfo.getTitle());

        conversation.setOneToOne(conversationInfo.isOneToOne());

        conversation.setMessage(message);

        // set talkers
        List<Talker> talkerList = Lists.newArrayList();
        for (Contact talker : talkers)
        {
            // Each Contact becomes a Talker that carries only its address.
            talkerList.add(new Talker(talker.getAddress()));
        }
        conversation.setTalkers(talkerList);

        // set archived
        conversation.setArchived(conversationInfo.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED);

        conversation.setOfficial(conversationInfo.isOfficial());

        conversation.setMessageRetentionPeriod(conversationInfo.getMessageRetentionPeriod());

        // A CurrentCall is always attached, even when no call is running; then its start and join
        // times are null.
        CurrentCall currentCall = new CurrentCall();
        // Values of zero or below mean no call time, so 0 gives null while 1500 gives a DateTime
        // 1500 ms after the epoch.
        currentCall.setStartedAt(conversationInfo.getCurrentCallStartedAt() > 0 ? new DateTime(conversationInfo.getCurrentCallStartedAt()) : null);
        currentCall.setJoinedAt(conversationInfo.getCurrentCallJoinedAt() > 0 ? new DateTime(conversationInfo.getCurrentCallJoinedAt()) : null);
        currentCall.setBannerMessage(conversationInfo.getCurrentCallBannerMessage());
        conversation.setCurrentCall(currentCall);

        conversation.setConferenceCallCode(conversationInfo.getConferenceCallCode());

        conversation.setEditable(conversationInfo.isEditable());

        conversation.setMarkedUnread(conversationInfo.isMarkedUnread());

        conversation.setSearchHighlights(conversation.getSearchHighlights());

        conversation.setDescription(conversation.getDescription());

        return conversation;
    }

    @JsonGetter
    public String getAvatarUrl()
    {
        return _avatarUrl;
    }

    @JsonGetter
    public String getBody()
    {
        return _body;
    }

    @JsonGetter
    public String getConferenceCallCode()
    {
        return _conferenceCallCode;
    }

    @JsonGetter
    public CurrentCall getCurrentCall()
    {
        return _currentCall;
    }

    /**
     * Description is held in its own field, apart from body.
     */
    @JsonGetter
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    @JsonGetter
    public String getDisplayParticipants()
    {
        return _displayParticipants;
    }

    @JsonGetter
    public boolean getEditable()
    {
        return _editable;
    }

    @JsonGetter
    public String getExternalId() {
        return _externalId;
    }

    @JsonGetter
    public Long getFirstMessageId()
    {
        return _firstMessageId;
    }

    /**
     * Finds the email address of the first participant other than the given one.
     * @param myEmail the address to skip
     * @return first other participant's email address
     */
    public String getFirstOtherEmailAddress(String myEmail) {

        // Uses participations, not talkers, so a conversation built by buildConversation, which
        // sets no participations, gives null here.
        List<Participation> participationList = getParticipations();
        
        if ( participationList != null && !participationList.isEmpty() ) {
                        
            // Only the first and, if needed, the second participation are ever examined.
            Talker talker = participationList.get(0).getTalker();
            if ( talker == null ) return null;
            
            // The address must be non-null because equalsIgnoreCase is called on it; the match
            // ignores case, so with participants a@x and b@x and myEmail "A@X" the result is b@x.
            final String address = talker.getAddress();
            
            // If we're the first, we have to use the second.
            if ( !address.equalsIgnoreCase(myEmail) ) {
                // If the first address is not ours return that.
                return address;
            } else if ( participationList.size() > 1 ) {
                // There is a second participant!
                Talker secondTalker = participationList.get(1).getTalker();
                // A second participation without a talker gives null, not the first address.
                return secondTalker == null ? null : secondTalker.getAddress();
            }
        }
        
        // Reached when there are no participations, or when the only participant is myEmail.
        return null;
    }    
    
    @JsonGetter
    public Long getFirstUnexpiredMessageId()
    {
        return _firstUnexpiredMessageId;
    }

    @JsonGetter
    public Long getId()
    {
        return _id;
    }

    @JsonGetter
    public Long getLastMessageId()
    {
        return _lastMessageId;
    }

    @JsonGetter
    public Message getMessage()
    {
        return _message;
    }

    @JsonGetter
    public Long getMessageRetentionPeriod()
    {
        return _messageRetentionPeriod;
    }

    @JsonGetter
    public List<Message> getMessages()
    {
        return _messages;
    }

    @JsonGetter
    public DateTime getMutedUntil()
    {
        return _mutedUntil;
    }
    
    /**
     * @return the 'muted until' date time as milliseconds or 0L if there is no 'muted'
     */
    public long getMutedUntilMillis() {
    	return _mutedUntil == null ? 0L : _mutedUntil.getMillis();
    }

    @JsonGetter
    public Long getParticipantCount()
    {
        return _participantCount;
    }

    @JsonGetter
    public List<Participation> getParticipations()
    {
        return _participations;
    }

    @JsonGetter
    public SearchHighlights getSearchHighlights()
    {
        return _searchHighlights;
    }

    @JsonGetter
    public String getShareUrl()
    {
        return _shareUrl;
    }

    @JsonGetter
    public Boolean getShareable()
    {
        return _shareable;
    }

    @JsonGetter
    public List<Talker> getTalkers()
    {
        return _talkers;
    }

    @JsonGetter
    public DateTime getTimestamp() {
        return _timestamp;
    }
    
    /**
     * @return the timestamp as milliseconds or 0L if there is no 
     * timestamp
     */
    public long getTimestampMillis() {
    	return _timestamp == null ? 0L : _timestamp.getMillis();
    }

    @JsonGetter
    public String getTitle()
    {
        return _title;
    }

    @JsonGetter
    public int getTotal()
    {
        return _total;
    }

    @JsonGetter
    public Boolean isArchived()
    {
        return _archived;
    }

    @JsonGetter
    public Boolean isMarkedUnread()
    {
        // Never returns null, so callers can unbox it directly.
        return _markedUnread != null ? _markedUnread : false;
    }

    @JsonGetter
    public Boolean isOfficial() {
        return _official;
    }

    @JsonGetter
    public Boolean isOneToOne()
    {
        return _oneToOne;
    }

    public void setArchived(Boolean archived)
    {
        _archived = archived;
    }

    public void setAvatarUrl(String avatarUrl)
    {
        _avatarUrl = avatarUrl;
    }

    public void setBody(String body)
    {
        _body = body;
    }

    public void setConferenceCallCode(String conferenceCallCode)
    {
        _conferenceCallCode = conferenceCallCode;
    }

    public void setCurrentCall(CurrentCall currentCall)
    {
        _currentCall = currentCall;
    }

    public void setDisplayParticipants(String displayParticipants)
    {
        _displayParticipants = displayParticipants;
    }

    public void setEditable(boolean editable)
    {
        _editable = editable;
    }

    public void setExternalId(String externalId)
    {
        _externalId = externalId;
    }

    public void setFirstMessageId(Long firstMessageId)
    {
        _firstMessageId = firstMessageId;
    }

    public void setFirstUnexpiredMessageId(Long firstUnexpiredMessageId)
    {
        _firstUnexpiredMessageId = firstUnexpiredMessageId;
    }

    public void setId(Long id)
    {
        _id = id;
    }

    public void setLastMessageId(Long lastMessageId)
    {
        _lastMessageId = lastMessageId;
    }

    public void setMarkedUnread(Boolean markedUnread)
    {
        _markedUnread = markedUnread;
    }

    public void setMessage(Message message)
    {
        _message = message;
    }

    public void setMessageRetentionPeriod(Long messageRetentionPeriod)
    {
        _messageRetentionPeriod = messageRetentionPeriod;
    }

    public void setMessages(List<Message> messages)
    {
        _messages = messages;
    }

    public void setMutedUntil(DateTime mutedUntil)
    {
        // The stored value comes from normalizeTimestamp, so getMutedUntil returns that result
        // rather than the argument itself.
        _mutedUntil = normalizeTimestamp(mutedUntil);
    }

    public void setOfficial(Boolean official)
    {
        _official = official;
    }

    public void setOneToOne(Boolean oneToOne)
    {
        _oneToOne = oneToOne;
    }

    public void setParticipantCount(Long participantCount)
    {
        _participantCount = participantCount;
    }

    public void setParticipations(List<Participation> participations)
    {
        _participations = participations;
    }

    public void setSearchHighlights(SearchHighlights searchHighlights)
    {
        _searchHighlights = searchHighlights;
    }

    public void setShareUrl(String shareUrl)
    {
        _shareUrl = shareUrl;
    }

    public void setShareable(Boolean shareable)
    {
        _shareable = shareable;
    }

    public void setTalkers(List<Talker> talkers)
    {
        _talkers = talkers;
    }

    public void setTimestamp(DateTime timestamp)
    {
        // The same normalization as setMutedUntil applies, and the comparator and
        // getTimestampMillis read the stored result.
        _timestamp = normalizeTimestamp(timestamp);
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setTotal(int total)
    {
        _total = total;
    }

    public Conversation()
    {
    }

    /**
     * Both the participations and messages lists of the source must be non-null, because each is
     * iterated without a check.
     */
    public Conversation(final Conversation conversation)
    {
        _id = conversation.getId();
        _title = conversation.getTitle();
        _body = conversation.getBody();
        _timestamp = conversation.getTimestamp();

        _oneToOne = conversation.isOneToOne();

        // A fresh list is built and each participation goes through the Participation copy
        // constructor, so adding to or removing from one conversation's list does not touch the
        // other's.
        _participations = Lists.newArrayList();
        final List<Participation> otherParticipations = conversation.getParticipations();
        for (Participation otherParticipation : otherParticipations)
        {
            _participations.add(new Participation(otherParticipation));
        }

        _firstMessageId = conversation.getFirstMessageId();
        _firstUnexpiredMessageId = conversation.getFirstUnexpiredMessageId();
        _lastMessageId = conversation.getLastMessageId();

        _messages = Lists.newArrayList();
        final List<Message> otherMessages = conversation.getMessages();
        for (Message otherMessage : otherMessages)
        {
            _messages.add(new Message(otherMessage));
        }

        // From here on, object fields are assigned by reference, so both conversations share the
        // same DateTime, CurrentCall and SearchHighlights instances.
        _mutedUntil = conversation.getMutedUntil();
        _archived = conversation._archived;
        _official = conversation._official;
        _shareable = conversation.getShareable();
        _shareUrl = conversation.getShareUrl();
        _messageRetentionPeriod = conversation.getMessageRetentionPeriod();
        _displayParticipants = conversation.getDisplayParticipants();
        _participantCount = conversation.getParticipantCount();
        _currentCall = conversation.getCurrentCall();
        _conferenceCallCode = conversation.getConferenceCallCode();
        _editable = conversation.getEditable();
        _externalId = conversation.getExternalId();
        // isMarkedUnread turns a null source flag into false, so the copy never holds null here.
        _markedUnread = conversation.isMarkedUnread();
        _searchHighlights = conversation.getSearchHighlights();
        _total = conversation.getTotal();
        _description = conversation.getDescription();
    }
}
