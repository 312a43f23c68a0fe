/*
 * Wraps the list of FileProvider entries in an Envelope; the list reference is stored and returned
 * as given, and may be null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class FileProvidersEnvelope extends Envelope {
    private List<FileProvider> _providers;

    @JsonGetter
    public List<FileProvider> getProviders() {
        return _providers;
    }

    public void setProviders(List<FileProvider> providers) {
        _providers = providers;
    }
}
