/*
 * Carries the until string of a mute for serialization; Include.ALWAYS writes the property even
 * when it is null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

public class TalkerMute {

    private String _until;

    public TalkerMute(String until) {
        _until = until;
    }

    @JsonGetter
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getUntil() {
        return _until;
    }

}
