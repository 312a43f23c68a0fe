/*
 * Wraps a list of uploaded calendar events that is fixed at construction and stored as given,
 * without a copy, and exposes it to Jackson through getEvents.
 */
package com.prividor.android.api;

import com.prividor.android.meetings.UploadedCalendarEvent;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class EventsEnvelope extends ResponseObject {
    private final List<UploadedCalendarEvent> _events;

    public EventsEnvelope(List<UploadedCalendarEvent> events) {
        super();
        _events = events;
    }

    @JsonGetter
    public List<UploadedCalendarEvent> getEvents() {
        return _events;
    }
}
