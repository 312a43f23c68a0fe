/*
 * Carries a sender's avatar URL, a name and a Talker, each exposed under a getter-derived JSON
 * name. The setters only store values, and nothing keeps _name in step with the Talker's own
 * names.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Sender extends ResponseObject {
    private String _avatarUrl;
    private String _name;
    private Talker _talker;

    public Sender() {
    }

    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    @JsonGetter
    public Talker getTalker() {
        return _talker;
    }

    public void setAvatarUrl(String avatarUrl) {
        _avatarUrl = avatarUrl;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setTalker(Talker talker) {
        _talker = talker;
    }
}
