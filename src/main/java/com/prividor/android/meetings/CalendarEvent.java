/*
 * Models one calendar event with its id, title, start time in milliseconds and attendee list, plus
 * a set of attendee email addresses that setAttendees keeps in step with the list; the constructor
 * also calls setAttendees. The set backs getAttendeeEmails and the attendee check in isSameEvent,
 * while the summary, text and relative-time methods build display strings.
 */
package com.prividor.android.meetings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.util.CollectionUtils;
import app.core.util.Joiner;
import app.core.util.Lists;

import org.joda.time.DateTime;

public class CalendarEvent {
	private long id;
	private String title;
	private long startTime;
	private List<Attendee> attendees;
	private Set<String> attendeeEmails;

	public CalendarEvent(long eventId, String title, long startTime, List<Attendee> attendees) {
		super();
		this.id = eventId;
		this.title = title;
		this.startTime = startTime;
		setAttendees(attendees);
	}

	/**
	 * Returns early when attendees is null, so an event built without attendees keeps
	 * attendeeEmails null; attendees sharing one address collapse into a single set entry.
	 */
	private void buildAttendeeEmailSet() {
		if (attendees == null) {
			return;
		}
		attendeeEmails = CollectionUtils.newHashSet(new String[0]);
		for (Attendee attendee : attendees) {
			attendeeEmails.add(attendee.getEmail());
		}
	}

	public List<Attendee> getAttendees() {
		return attendees;
	}

	/**
	 * Picks a form by count: one attendee gives "Ann", two give "Ann and Bob", and four give "Ann
	 * and 3 others"; a null or empty list gives null.
	 */
	public String getAttendeesSummary() {
		if (attendees == null || attendees.isEmpty()) {
			return null;
		}

		String summary;

		if (this.attendees.size() == 1) {
			summary = this.attendees.get(0).getDisplayName();
		} else if (this.attendees.size() == 2) {
			summary = this.attendees.get(0).getDisplayName() + " and " + this.attendees.get(1).getDisplayName();
		} else {
			summary = this.attendees.get(0).getDisplayName() + " and " + (this.attendees.size() - 1) + " others";
		}

		return summary;
	}

	public String getAttendeesText() {
		String joinedAttendees = null;
		if(attendees != null){
			joinedAttendees = Joiner.on(", ").join( attendees );
		}
		return joinedAttendees;
	}

	public List<String> getAttendeeEmails() {
		if (attendeeEmails == null) {
			return new ArrayList<String>();
		}
		return Lists.newArrayList(attendeeEmails);
	}

	public long getId() {
		return id;
	}

	/**
	 * Compares only the minute of the day and ignores the date: at 10:00 (minute 600), an event at
	 * 10:45 (645) gives "in 45m" and one at 9:30 gives "30m ago".
	 */
	public String getRelativeStartTime() {
		DateTime now = DateTime.now();
		int minuteOfDay = now.getMinuteOfDay();
		int eventMinuteOfDay = new DateTime(startTime).getMinuteOfDay();

		if (minuteOfDay == eventMinuteOfDay) {
			return "Now";
		} else if (minuteOfDay < eventMinuteOfDay) {
			return "in " + (eventMinuteOfDay - minuteOfDay) + "m";
		} else {
			return ((minuteOfDay - eventMinuteOfDay) + "m ago");
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "CalendarEvent{" +
				"_eventId=" + id +
				", _title='" + title + '\'' +
				", _startTime=" + startTime +
				", _attendees=" + attendees +
				'}';
	}

	public void setAttendees(List<Attendee> attendees) {
		this.attendees = attendees;
		buildAttendeeEmailSet();
	}

	/**
	 * Matches on start time, title and the attendee email set, but not on the id.
	 */
	public boolean isSameEvent(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CalendarEvent cmpEvent = (CalendarEvent) o;

		if (startTime != cmpEvent.startTime) {
			return false;
		}
		if (!this.title.equals( cmpEvent.title)) {
			return false;
		}
		if (!hasSameAttendees( cmpEvent)) {
			return false;
		}

		return true;
	}

	boolean hasSameAttendees(CalendarEvent other) {
		if (other == null || this.attendeeEmails == null) {
			return false;
		}

		// Returns false when this event has no email set; set equality ignores attendee order and
		// names.
		return this.attendeeEmails.equals( other.attendeeEmails );
	}

}
