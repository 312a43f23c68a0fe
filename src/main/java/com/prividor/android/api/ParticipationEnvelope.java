package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Wraps a single Participation so it can be sent or received as an Envelope; the no-argument
 * constructor leaves it null for Jackson to fill.
 */
public class ParticipationEnvelope extends Envelope
{
    private Participation _participation;

    @SuppressWarnings("unused")
    public ParticipationEnvelope() { }

    public ParticipationEnvelope( Participation envelope )
    {
        _participation = envelope;
    }

    @JsonGetter
    public Participation getParticipation()
    {
        return _participation;
    }

    public void setParticipation( Participation participation )
    {
        _participation = participation;
    }
}
