package com.prividor.android.api;

import com.prividor.android.meetings.CalendarEvent2;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class EventsEnvelope extends ResponseObject {
    private final List<CalendarEvent2> _events;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getEvents.
     */
    public EventsEnvelope(List<CalendarEvent2> events) {
        super();
        _events = events;
    }

    @JsonGetter
    public List<CalendarEvent2> getEvents() {
        return _events;
    }
}
