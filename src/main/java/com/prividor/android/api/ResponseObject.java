package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base of the objects the API sends and receives. Only the getters marked @JsonGetter are written.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ResponseObject {

    /** Timestamps are kept in UTC, the zone the API writes them in; null stays null. */
    public static DateTime normalizeTimestamp(DateTime timestamp) {
        return timestamp == null ? null : timestamp.withZone(DateTimeZone.UTC);
    }
}
