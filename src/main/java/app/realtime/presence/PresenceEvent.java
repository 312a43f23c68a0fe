/*
 * Immutable holder of a presence status, the instant it refers to and a text; each field is final
 * and set only by the constructor, which stores its arguments unchecked, nulls included.
 */
package app.realtime.presence;

import org.joda.time.DateTime;

import com.prividor.android.realtime.PresenceOuterClass;

/**
 * The presence status this device last sent, and the address it was sent for.
 */
public class PresenceEvent {
    private final PresenceOuterClass.Presence.AvailableStatus status;
    private final DateTime timestamp;
    private final String text;

    /**
     * No validation happens here, so a null status or timestamp reaches the getters unchanged and
     * callers must handle it.
     */
    public PresenceEvent(PresenceOuterClass.Presence.AvailableStatus status, DateTime timestamp, String text) {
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
