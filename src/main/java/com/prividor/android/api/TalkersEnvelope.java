/*
 * Wraps a list of talkers in an Envelope; the list is kept by reference, so changes made through
 * the caller's list show up in the serialized output.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class TalkersEnvelope extends Envelope {

	private List<Talker> _talkers;


	public TalkersEnvelope() {}

    public TalkersEnvelope(List<Talker> talkers) {
		_talkers = talkers;
	}

	@JsonGetter
	public List<Talker> getTalkers() {
		return _talkers;
	}

    public void setTalkers(List<Talker> talkers) {
        _talkers = talkers;
    }
}
