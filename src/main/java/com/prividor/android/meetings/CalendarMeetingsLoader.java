/*
 * Loads calendar meetings for the signed-in user from the Android calendar provider, but only when
 * the read-calendar permission is granted. Each public entry point queries event instances for a
 * time window, then queries the attendees of those events by event id and groups them by event. It
 * then drops groups that lack the user, removes the user from the rest, attaches the remaining
 * groups to their events and collapses consecutive events with identical attendee groups. The two
 * cursor subclasses turn provider rows into CalendarEvent and Attendee objects by column position,
 * so they must stay in step with EVENT_PROJECTION and ATTENDEE_PROJECTION.
 */
package com.prividor.android.meetings;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.core.AccountManager;
import app.database.tables.SqlUtils;
import app.model2.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.util.CollectionUtils;
import app.core.util.Joiner;
import app.core.util.Lists;
import app.core.util.MapFactory;

import org.joda.time.DateTime;

public class CalendarMeetingsLoader {

    /**
     * The projection of the events table.
     */
    private static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.TITLE
    };

    /**
     * The projection of the attendees table.
     */
    protected static final String[] ATTENDEE_PROJECTION = {
            CalendarContract.Attendees.EVENT_ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL
    };

    // ---------------------------------------------------------------------------------------------
    // Private fields
    // ---------------------------------------------------------------------------------------------

    private final Context context;
    /**
     * Compared case-insensitively against attendee emails to find and strip the user's own
     * attendee entry.
     */
    private final String userEmail;

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    public CalendarMeetingsLoader(Context context, String userEmail) {
        this.context = context;
        this.userEmail = userEmail;
    }

    // ---------------------------------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------------------------------

    private Set<Long> collectEventIds(List<CalendarEvent> events) {
        // A set, so recurring instances that share one event id put that id into the attendee
        // query only once.
        Set<Long> eventIds = CollectionUtils.newHashSet(new Long[0]);

        for (CalendarEvent event : events) {
            eventIds.add(event.getId());
        }

        return eventIds;
    }

    private boolean isSyncEnabled(){
        // When this is false, every public method returns null before touching the provider.
        return AccountManager.getInstance().getPermissionManager().hasReadCalendar();
    }

    /**
     * Attempts to get current meetings for a user.
     *
     * Meetings must:
     *  - multiple participants
     *  - with the current user
     *
     * @return may return empty list
     */
    public List<CalendarEvent> getCurrentMeetings() {
        // Without calendar read permission the provider cannot be queried, so null is returned
        // instead of a list.
        if (!isSyncEnabled()) {
            return null;
        }

        // Query the necessary data
        List<CalendarEvent> events = getMeetingsAroundToday();
        // Unlike getMeetingsBetween, this path applies no start-time filter and no group-size
        // limit; the whole window from getMeetingsAroundToday is used.
        List<Attendee> attendees = queryAttendees(collectEventIds(events));

        // Process the data as necessary
        Map<Long, List<Attendee>> attendeeGroups = groupAttendeesByEventId(attendees);
        // Must run before removeSelfFromGroups: once the user's entry is gone, no group would
        // still contain it and every event would be dropped.
        removeEventsWithoutSelf(attendeeGroups);
        removeSelfFromGroups(attendeeGroups);
        // Groups that held only the user are now empty, and attachAttendees drops their events, so
        // only meetings with at least one other participant remain.
        events = attachAttendees(events, attendeeGroups);
        events = removeDuplicateEvents(events);

        return events;
    }

    /**
     * Attempts to get upcoming meetings for a user.
     *
     * @see #getMeetingsBetween(DateTime, DateTime)
     * @return may return null
     */
    public List<CalendarEvent> getUpcomingMeetings() {
        if (!isSyncEnabled()) {
            return null;
        }
        // The window runs from five minutes ago to fifteen minutes ahead, so a meeting that began
        // within the last five minutes still counts as upcoming.
        return getMeetingsBetween(
                DateTime.now().minusMinutes(5),
                DateTime.now().plusMinutes(15)
        );
    }

    /**
     * Attempts to get this week's meetings for a user.
     *
     * @see #getMeetingsBetween(DateTime, DateTime)
     * @return may return null
     */
    public List<CalendarEvent> getWeekMeetings() {
        if (!isSyncEnabled()) {
            return null;
        }
        return getMeetingsBetween(
                DateTime.now().minusMinutes(5),
                DateTime.now().plusWeeks(1)
        );
    }

    // ---------------------------------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Removes groups of attendees that contain too many individuals within the group.
     */
    private void removeLargeGroups(Map<Long, List<Attendee>> attendeeGroups) {

        Iterator<Map.Entry<Long, List<Attendee>>> groupIter = attendeeGroups.entrySet().iterator();
        while (groupIter.hasNext()) {
            Map.Entry<Long, List<Attendee>> entry = groupIter.next();

            final List<Attendee> attendees = entry.getValue();

            // The count still includes the user, because this runs before removeSelfFromGroups; a
            // meeting with the user and 49 others has 50 entries and is removed.
            final boolean groupTooLarge = attendees.size() >= 50;
            if (groupTooLarge) {
                // Removing through the iterator deletes entries while walking the map without a
                // ConcurrentModificationException.
                groupIter.remove();
            }
        }
    }

    private void removeSelfAttendee(List<Attendee> group) {
        for (Attendee attendee : group) {
            // Attendee emails are lowercased, so the match ignores case.
            if (userEmail.equalsIgnoreCase(attendee.getEmail())) {
                // Returns right after the removal so the for-each never advances over the modified
                // list; only the first matching entry is removed.
                group.remove(attendee);
                return;
            }
        }
    }

    private boolean containsSelfAttendee(List<Attendee> group) {
        for (Attendee attendee : group) {
            if (userEmail.equalsIgnoreCase(attendee.getEmail())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes duplicate events based on attendee groups.
     * <p>
     * Only consecutive events are compared.
     */
    private List<CalendarEvent> removeDuplicateEvents(List<CalendarEvent> events) {

        if (events.isEmpty()) {
            return events;
        }

        List<CalendarEvent> outList = new ArrayList<CalendarEvent>(events.size());

        // The first event is always kept; each later event is compared only against its immediate
        // predecessor.
        CalendarEvent lastEvent = events.get(0);
        outList.add(lastEvent);

        for (int i = 1, n = events.size(); i < n; i++) {
            CalendarEvent event = events.get(i);
            if (!event.hasSameAttendees(lastEvent)) {
                outList.add(event);
            }
            // Updated even when the event was dropped, so a run of equal groups collapses to its
            // first event: for A, B and C with equal attendees, only A is kept.
            lastEvent = event;
        }

        return outList;
    }

    private void removeSelfFromGroups(Map<Long, List<Attendee>> attendeeGroups) {
        for (Map.Entry<Long, List<Attendee>> entry : attendeeGroups.entrySet()) {
            removeSelfAttendee(entry.getValue());
        }
    }

    /**
     * Attempts to get the meetings within a date range.
     *
     * Meetings must:
     *  - be within the date range
     *  - multiple participants
     *  - with the current user
     *
     * @return null if no meetings were found
     */
    private List<CalendarEvent> getMeetingsBetween(DateTime begin, DateTime end) {

        // Query for event data
        List<CalendarEvent> events = queryEvents(begin, end);
        // The instances query can return instances that began before begin but run into the range;
        // this keeps only those starting inside the window.
        events = filterByStartTime(events, begin.getMillis(), end.getMillis());

        // Query for attendee data
        List<Attendee> attendees = queryAttendees(collectEventIds(events));

        // Process attendees
        Map<Long, List<Attendee>> attendeeGroups = groupAttendeesByEventId(attendees);
        removeEventsWithoutSelf(attendeeGroups);
        removeLargeGroups(attendeeGroups);
        removeSelfFromGroups(attendeeGroups);

        // Tie everything together finally
        events = attachAttendees(events, attendeeGroups);
        events = removeDuplicateEvents(events);

        // Unlike getCurrentMeetings, an empty result becomes null here, so callers must check for
        // null rather than for emptiness.
        return events == null || events.isEmpty() ? null : events;
    }


    /**
     * Assigns attendees to events.
     * <p>
     * Events without attendees are left out.
     */
    private List<CalendarEvent> attachAttendees(List<CalendarEvent> events,
                                                Map<Long, List<Attendee>> attendees) {

        final List<CalendarEvent> outList = Lists.newArrayList();
        for (CalendarEvent event : events) {
            final List<Attendee> attendeeList = attendees.get(event.getId());

            // Events with no group, or whose group was emptied by removing the user, are left out
            // of the returned list.
            if (attendeeList != null && attendeeList.size() > 0) {
                event.setAttendees(attendeeList);
                outList.add(event);
            }
        }

        return outList;
    }

    private List<CalendarEvent> filterByStartTime(List<CalendarEvent> events,
                                                  long startDate, long endDate) {

        if (events.isEmpty()) {
            return events;
        }

        List<CalendarEvent> filteredEvents = new ArrayList<CalendarEvent>(events.size());

        for (CalendarEvent event : events) {
            // Both bounds are inclusive: with begin at 10:00 and end at 10:20, an instance
            // starting exactly at 10:20 is kept.
            if (event.getStartTime() >= startDate && event.getStartTime() <= endDate) {
                filteredEvents.add(event);
            }
        }

        return filteredEvents;
    }

    private Map<Long, List<Attendee>> groupAttendeesByEventId(List<Attendee> attendees) {
        Map<Long, List<Attendee>> attendeesByEventId = MapFactory.newHashMap();

        for (Attendee attendee : attendees) {

            // The attendee id holds column 0 of ATTENDEE_PROJECTION, the event id, so this keys
            // each attendee by its event.
            final Long key = attendee.getId();

            List<Attendee> attendeeList = attendeesByEventId.get(key);
            if (attendeeList == null) {
                attendeeList = Lists.newArrayList();
                attendeesByEventId.put(key, attendeeList);
            }

            attendeeList.add(attendee);
        }

        return attendeesByEventId;
    }

    protected List<CalendarEvent> getMeetingsAroundToday() {
        // Midnight today in the default time zone; with now at 15:30 on the 10th, the window runs
        // from 00:00 on the 10th two months back to 00:00 on the 11th two months ahead.
        DateTime now = new DateTime().withMillisOfDay(0);

        return queryEvents(
                now.minusMonths(2),
                now.plusMonths(2).plusDays(1)
        );
    }

    protected List<CalendarEvent> queryEvents(DateTime begin, DateTime end) {
        // Construct the date range query
        final Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two appended path segments, begin then end, in
        // epoch milliseconds.
        ContentUris.appendId(eventsUriBuilder, begin.getMillis());
        ContentUris.appendId(eventsUriBuilder, end.getMillis());

        // The selection drops all-day events, untitled events and events the user declined;
        // ordering by BEGIN gives the chronological order that removeDuplicateEvents relies on.
        Cursor cursor = context.getContentResolver().query(
                eventsUriBuilder.build(),
                EVENT_PROJECTION,
                CalendarContract.Instances.ALL_DAY + " = 0" +
                        " AND title IS NOT NULL" +
                        " AND selfAttendeeStatus != "+CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED,
                null, CalendarContract.Instances.BEGIN);

        return new EventCursor(cursor).readAll();
    }

    private void removeEventsWithoutSelf(Map<Long, List<Attendee>> attendees) {
        Iterator<Map.Entry<Long, List<Attendee>>> map = attendees.entrySet().iterator();
        while (map.hasNext()) {
            Map.Entry<Long, List<Attendee>> entry = map.next();
            List<Attendee> attendeeGroup = entry.getValue();

            final boolean containsSelf = containsSelfAttendee(attendeeGroup);
            if (!containsSelf) {
                map.remove();
            }
        }
    }

    /**
     * Queries for attendees filtered by event id.
     */
    protected List<Attendee> queryAttendees(Collection<Long> eventIds) {

        // The ids are written into the selection string itself, so no selection arguments are
        // passed.
        Cursor cursor = context.getContentResolver().query(
                CalendarContract.Attendees.CONTENT_URI,
                ATTENDEE_PROJECTION,
                buildAttendeeSelection(eventIds),
                null,
                null);

        return new AttendeeCursor(cursor).readAll();
    }

    private String buildAttendeeSelection(Collection<Long> eventIds) {
        String selection = CalendarContract.Attendees.ATTENDEE_EMAIL + " IS NOT NULL";
        // Resource attendees, such as rooms, are excluded so they are not counted as participants.
        selection += " AND " + CalendarContract.Attendees.ATTENDEE_TYPE + " != "+CalendarContract.Attendees.TYPE_RESOURCE;
        selection += " AND " + CalendarContract.Attendees.EVENT_ID + " IN (";
        // For ids 3 and 7 this yields an IN (3,7) clause; the collection's iteration order sets
        // the order of the ids.
        selection += Joiner.on(",").join(eventIds);
        selection += ")";
        return selection;
    }


    // ---------------------------------------------------------------------------------------------
    // Inner Classes
    // ---------------------------------------------------------------------------------------------

    protected static class AttendeeCursor extends SqlUtils.EntityCursor<Attendee> {

        public AttendeeCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public List<Attendee> readAll() {
            // A null cursor from the provider yields an empty list rather than an exception.
            if (getWrappedCursor() == null) {
                return Lists.newArrayList();
            }

            try {
                final List<Attendee> attendees = Lists.newArrayList();
                while (moveToNext()) {
                    Attendee a = readRow();
                    // Rows that readRow rejects come back as null and are skipped.
                    if (a != null) {
                        attendees.add(a);
                    }
                }
                return attendees;
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                close();
            }
        }

        @Override
        public Attendee readRow() {

            final String email = getString(2);
            // Only rows whose email Contact.isValidEmail accepts become attendees; indices follow
            // ATTENDEE_PROJECTION: 0 event id, 1 name, 2 email.
            if (Contact.isValidEmail(email)) {
                return new Attendee(
                        getLong(0),
                        getString(1),
                        email);
            }

            return null;
        }
    }

    private static class EventCursor extends SqlUtils.EntityCursor<CalendarEvent> {

        public EventCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public CalendarEvent readRow() {
            // Indices follow EVENT_PROJECTION: 0 is the event id, 1 the begin time and 2 the
            // title; attendees start as null and are set later by attachAttendees.
            return new CalendarEvent(
                    getLong(0),
                    getString(2),
                    getLong(1),
                    null);
        }
    }
}
