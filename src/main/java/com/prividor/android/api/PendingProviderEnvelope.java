package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Wraps an optional PendingProvider inside an Envelope. The no-argument constructor delegates with
 * null, so an empty envelope starts with no provider.
 */
public class PendingProviderEnvelope extends Envelope
{
    private PendingProvider _pendingProvider;

    @SuppressWarnings("unused")
    public PendingProviderEnvelope() { this( null ); }

    public PendingProviderEnvelope( PendingProvider pendingProvider )
    {
        _pendingProvider = pendingProvider;
    }

    /**
     * Returns null when the provider is missing, so callers need no separate null check before
     * reading the URL.
     */
    public String getAuthLocation()
    {
        return ( _pendingProvider != null ) ? _pendingProvider.getUrl() : null;
    }

    @JsonGetter
    public PendingProvider getPendingProvider()
    {
        return _pendingProvider;
    }

    public void setPendingProvider( PendingProvider pendingProvider )
    {
        _pendingProvider = pendingProvider;
    }
}
