package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.Comparator;

import app.core.util.ArrayUtils;

import org.joda.time.DateTime;

/**
 * Records one participant's membership state: ids, the linked talker, the last viewed message id,
 * timestamps, the muted-until time and a participating flag. The copy constructor produces an
 * independent copy by building a new Talker. The shared comparator orders participations by id,
 * treating a missing id as 0.
 */
public class Participation extends ResponseObject
{
    /**
     * Passes both ids, with null mapped to 0, to ArrayUtils.compare. For example, ids null and 5
     * are compared as 0 and 5, so an id-less entry sorts with any whose id is 0.
     */
    public static final Comparator<? super Participation> ID_COMPARATOR = new Comparator<Participation>()
    {
        @Override
        public int compare( Participation p1, Participation p2 )
        {
            return ArrayUtils.compare( nullToZero(p1._id), nullToZero(p2._id ));
        }
    };

    private Long _id;
    private Long _talkerId;
    private Talker _talker;
    private Long _lastViewedMessageId;
    private DateTime _timestamp;

    @SuppressWarnings("unused")
    private DateTime _membershipChangedTimestamp;
    /**
     * Has no getter or setter here, so it changes only through the copy constructor.
     */
    private DateTime _mutedUntil;
    private Boolean _participating;

    private static long nullToZero( Long value )
    {
        return value == null ? 0 : value;
    }

    public Participation()
    {

    }

    public Participation( Participation source )
    {
        _id = source.getId();
        _talkerId = source.getTalkerId();
        // Builds a new Talker from the source's talker, so editing the copy's talker leaves the
        // source untouched. The Joda DateTime values that follow are immutable and can be shared.
        _talker = new Talker( source.getTalker() );
        _lastViewedMessageId = source.getLastViewedMessageId();
        // Copies the stored value directly, so it does not pass through normalizeTimestamp the way
        // setTimestamp does.
        _timestamp = source.getTimestamp();
        _membershipChangedTimestamp = source._membershipChangedTimestamp;
        _mutedUntil = source._mutedUntil;
        _participating = source._participating;
    }

    @JsonGetter
    public Long getId()
    {
        return _id;
    }

    @JsonGetter
    public Long getLastViewedMessageId()
    {
        return _lastViewedMessageId;
    }

    public DateTime getMembershipChangedTimestamp()
    {
        return _membershipChangedTimestamp;
    }

    @JsonGetter
    public Talker getTalker()
    {
        return _talker;
    }

    @JsonGetter
    public Long getTalkerId()
    {
        return _talkerId;
    }

    @JsonGetter
    public DateTime getTimestamp()
    {
        return _timestamp;
    }

    @JsonGetter
    public Boolean isParticipating()
    {
        return _participating;
    }

    public void setId( Long id )
    {
        _id = id;
    }

    public void setLastViewedMessageId( Long id )
    {
        _lastViewedMessageId = id;
    }

    public void setMembershipChangedTimestamp( DateTime timestamp )
    {
        _membershipChangedTimestamp = timestamp;
    }

    public void setParticipating( Boolean participating )
    {
        _participating = participating;
    }

    public void setTalker( Talker talker )
    {
        _talker = talker;
    }

    public void setTalkerId( Long talkerId )
    {
        _talkerId = talkerId;
    }

    public void setTimestamp( DateTime timestamp )
    {
        // Runs every incoming value through the inherited normalizeTimestamp before storing it, so
        // the getter returns the normalized form.
        _timestamp = normalizeTimestamp( timestamp );
    }

}
