/*
 * Wraps one Talker in an Envelope; the talker comes from the constructor or from setTalker and
 * stays null after the no-argument constructor.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class TalkerEnvelope extends Envelope {
	
	private Talker _talker;


    public TalkerEnvelope() {
    }

    public TalkerEnvelope(Talker talker) {
		_talker = talker;
	}
	
	@JsonGetter
	public Talker getTalker() {
		return _talker;
	}

    public void setTalker(Talker talker) {
        _talker = talker;
    }
}
