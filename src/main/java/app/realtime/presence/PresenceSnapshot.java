/*
 * Immutable value of a presence status, its time and a text. The constructor is the only place the
 * final fields are set.
 */
package app.realtime.presence;

import org.joda.time.DateTime;

import com.prividor.android.realtime.PresenceOuterClass;

/**
 * A presence status received for a talker; the console shows the latest one.
 */
public class PresenceSnapshot {
    private final PresenceOuterClass.Presence.AvailableStatus status;
    private final DateTime timestamp;
    private final String text;

    /**
     * Arguments are kept as passed, with no null or range checks, so the getters return exactly
     * what the sender supplied.
     */
    public PresenceSnapshot(PresenceOuterClass.Presence.AvailableStatus status, DateTime timestamp, String text) {
        this.status = status;
        this.timestamp = timestamp;
        this.text = text;
    }

    public PresenceOuterClass.Presence.AvailableStatus getStatus() {
        return status;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }
}
