package com.prividor.android.api;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base of the objects the API sends and receives.
 */
public class ResponseObject {

    /** Timestamps are kept in UTC, the zone the API writes them in; null stays null. */
    public static DateTime normalizeTimestamp(DateTime timestamp) {
        return timestamp == null ? null : timestamp.withZone(DateTimeZone.UTC);
    }
}
