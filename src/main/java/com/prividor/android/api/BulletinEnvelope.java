/*
 * Envelope carrying a list of bulletins, stored and returned as the same list reference it was
 * given.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class BulletinEnvelope extends Envelope {
    private List<Bulletin> _bulletins;

    @JsonGetter
    public List<Bulletin> getBulletins() {
        return _bulletins;
    }

    public void setBulletins(List<Bulletin> bulletins) {
        _bulletins = bulletins;
    }
}
