/*
 * Envelope wrapping exactly one Bulletin, exposed through getBulletin and null until setBulletin
 * is called.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class BulletinUpdateEnvelope extends Envelope {
    private Bulletin _bulletin;

    @JsonGetter
    public Bulletin getBulletin() {
        return _bulletin;
    }

    public void setBulletin(Bulletin bulletin) {
        _bulletin = bulletin;
    }
}
