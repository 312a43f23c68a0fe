/*
 * Envelope wrapping a single Config, null until setConfig is called.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ConfigEnvelope extends Envelope {
    private Config _config;

    @JsonGetter
    public Config getConfig() {
        return _config;
    }

    public void setConfig(Config config) {
        _config = config;
    }
}
