package com.prividor.android.meetings;

import com.prividor.android.api.ResponseObject;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

import app.util.PrimitiveUtils;

import org.joda.time.DateTime;

/**
 * An event as exchanged through the API. The attendee list is the JSON getter.
 */
public class UploadedCalendarEvent extends ResponseObject {
    // available values for checkAvailabilityValue()
    private static final String[] BUSY_STATUSES = {"busy", "free", "tentative"};
    // available values for checkAttendanceValue()
    private static final String[] ATTENDANCE_VALUES = {"tentative", "confirmed", "canceled"};

    private long eventId;

    private long lastModifiedAt;

    private String externalIdentifier;

    // availability
    //  0 - busy
    //  1 - free
    //  2 - tentative

    // attendance
    //  0 - tentative
    //  1 - confirmed
    //  2 - canceled

    private boolean allDay;

    private String title;

    private List<Attendee> attendees;

    private DateTime startDate;

    private DateTime endDate;

    private String currentUserEmail;

    private long localId;

    /**
     * Reads the calendar name and account of the uploaded event; the values are not stored.
     *
     * @param data CalendarInfo
     */
    public void readUploadData(EventsUploadService.CalendarInfo data) {
        String title = data.name;
        String accountName = data.accountName;
        String accountType = data.accountType;
    }

    public void setCurrentUserEmail(String currentUserEmail) {
        this.currentUserEmail = currentUserEmail;
    }

    @JsonGetter
    public List<Attendee> getAttendees() {
        return attendees;
    }

    public long getId() {
        return eventId;
    }

    public long getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setId(long id) {
        this.eventId = id;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Event{" +
                "_id=" + eventId +
                ", _externalIdentifier='" + externalIdentifier + '\'' +
                ", _allDay=" + allDay +
                ", _title='" + title + '\'' +
                ", _attendees=" + attendees +
                ", _startDate=" + startDate +
                ", _endDate=" + endDate +
                '}';
    }

    /**
     * Looks up the attendance status for the given value.
     *
     * @param value index into the attendance values
     */
    public void checkAttendanceValue(int value) {
        // value must be 0 to 2. Anything else throws ArrayIndexOutOfBoundsException, because this
        // method does not clamp.
        String status = ATTENDANCE_VALUES[value];
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setLastModifiedAt(long lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = ResponseObject.normalizeTimestamp(startDate);
    }

    /**
     * Looks up the availability status for the given value, clamped to the known range.
     *
     * @param value index into the availability values
     */
    public void checkAvailabilityValue(int value) {
        // Clamped into 0..2: 5 becomes 2 and -1 becomes 0.
        value = PrimitiveUtils.clampInt(value, 0, 2);
        String status = BUSY_STATUSES[value];
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;

        // With no attendees or no known current user, the list is kept unchanged.
        if (this.attendees == null || this.attendees.isEmpty() || this.currentUserEmail == null) {
            return;
        }

        // remove the current user from the attendees
        for (int i = 0; i < attendees.size(); i++) {
            Attendee attendee = attendees.get(i);
            if (this.currentUserEmail.trim().equalsIgnoreCase(attendee.getEmail())) {
                this.attendees.remove(i);
                break;
            }
        }
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = ResponseObject.normalizeTimestamp(endDate);
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance is never equal.
        if (o == null || UploadedCalendarEvent.class != o.getClass()) return false;

        UploadedCalendarEvent event = (UploadedCalendarEvent) o;

        if (allDay != event.allDay) return false;
        if (eventId != event.eventId) return false;
        // lastModifiedAt and currentUserEmail are left out of both equals and hashCode. The two
        // must keep the same field set.
        if (attendees != null ? !attendees.equals(event.attendees) : event.attendees != null)
            return false;
        if (endDate != null ? !endDate.equals(event.endDate) : event.endDate != null) return false;
        if (externalIdentifier != null ? !externalIdentifier.equals(event.externalIdentifier) : event.externalIdentifier != null)
            return false;
        if (startDate != null ? !startDate.equals(event.startDate) : event.startDate != null)
            return false;
        if (title != null ? !title.equals(event.title) : event.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (eventId ^ (eventId >>> 32));
        result = 31 * result + (externalIdentifier != null ? externalIdentifier.hashCode() : 0);
        result = 31 * result + (allDay ? 1 : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (attendees != null ? attendees.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        return result;
    }
}
