/*
 * Wraps a single ExternalObject in an Envelope, exposing it in JSON under the property name
 * context.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ExternalObjectEnvelope extends Envelope {
    private ExternalObject _context;

    @JsonGetter("context")
	public ExternalObject getExternalContext() {
        return _context;
    }

    public void setExternalContext(ExternalObject context) {
		_context = context;
	}
}
