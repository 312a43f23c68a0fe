/*
 * Wraps the single Bot a request or conversation names as its source.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class RequestSource extends ResponseObject {
    private Bot _bot;

    @JsonGetter
    public Bot getBot() {
        return _bot;
    }

    public void setBot(Bot bot) {
        this._bot = bot;
    }
}
