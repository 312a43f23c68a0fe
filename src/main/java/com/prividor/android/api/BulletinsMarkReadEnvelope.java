/*
 * Envelope carrying an array of bulletin ids, held by reference as passed to the setter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.Arrays;

public class BulletinsMarkReadEnvelope extends Envelope {

    private long[] _bulletinIds;

    @JsonGetter
    public long[] getBulletinIds() {
        return _bulletinIds;
    }

    public void setBulletinIds(long[] bulletinIds) {
        _bulletinIds = bulletinIds;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the ids themselves rather than the array's identity, and the
        // superclass text follows.
        return "BulletinsMarkReadEnvelope{" +
                "_bulletinIds=" + Arrays.toString(_bulletinIds) +
                "} " + super.toString();
    }
}
