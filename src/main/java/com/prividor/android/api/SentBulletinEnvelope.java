/*
 * Wraps one SentBulletin, built from a BulletinInfo at construction, in an Envelope so that it
 * serializes under a bulletin property.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import app.model2.BulletinInfo;

public class SentBulletinEnvelope extends Envelope {

    private SentBulletin _bulletin;


    public SentBulletinEnvelope(BulletinInfo bulletinInfo) {
        _bulletin = new SentBulletin(bulletinInfo);
    }

    @JsonGetter
    public SentBulletin getBulletin() {
        return _bulletin;
    }

}
