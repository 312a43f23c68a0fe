/*
 * Holds a voice-assist expiry string that is set only in the constructor and has no setter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

public class VoiceAssistStatus {
    private String _activeUntil;

    public VoiceAssistStatus(final String activeUntil) {
        _activeUntil = activeUntil;
    }

    /**
     * Serialized under the key active_until, and the key is written even when the value is null.
     */
    @JsonGetter("active_until")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getActiveUntil() {
        return _activeUntil;
    }
}
