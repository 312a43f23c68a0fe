/*
 * Holds two millisecond values, a peer timeout and a client heartbeat, as nullable Longs, with
 * equality and hashing based on those values.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Typing extends ResponseObject {

    private Long _peerTimeoutMs;
    private Long _clientHeartbeatMs;

    public Typing() {
    }

    public Typing(Long peerTimeoutMs, Long clientHeartbeatMs) {
        _peerTimeoutMs = peerTimeoutMs;
        _clientHeartbeatMs = clientHeartbeatMs;
    }

    @JsonGetter
    public Long getClientHeartbeatMs() {
        return _clientHeartbeatMs;
    }

    @JsonGetter
    public Long getPeerTimeoutMs() {
        return _peerTimeoutMs;
    }

    public void setClientHeartbeatMs(Long clientHeartbeatMs) {
        _clientHeartbeatMs = clientHeartbeatMs;
    }

    public void setPeerTimeoutMs(Long peerTimeoutMs) {
        _peerTimeoutMs = peerTimeoutMs;
    }

    /**
     * Two Typing objects are equal when both values match, with null matching only null; both
     * sides are read through the getters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Typing)) return false;

        Typing typing = (Typing) o;

        if (getPeerTimeoutMs() != null ? !getPeerTimeoutMs().equals(typing.getPeerTimeoutMs()) : typing.getPeerTimeoutMs() != null)
            return false;
        if (getClientHeartbeatMs() != null ? !getClientHeartbeatMs().equals(typing.getClientHeartbeatMs()) : typing.getClientHeartbeatMs() != null)
            return false;

        return true;
    }

    /**
     * Combines the two hashes as 31 * peer + heartbeat, with null counted as 0; for example, peer
     * 0L and heartbeat 5L give 31*0+5 = 5.
     */
    @Override
    public int hashCode() {
        int result = (getPeerTimeoutMs() != null ? getPeerTimeoutMs().hashCode() : 0);
        result = 31 * result + (getClientHeartbeatMs() != null ? getClientHeartbeatMs().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Typing{" +
                ", _peerTimeoutMs=" + _peerTimeoutMs +
                ", _clientHeartbeatMs=" + _clientHeartbeatMs +
                '}';
    }
}
