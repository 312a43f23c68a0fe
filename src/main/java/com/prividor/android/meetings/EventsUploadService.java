/*
 * Collects device calendar events from 60 days back to 60 days ahead that carry attendee data, and
 * attaches each event's attendees and calendar info. It keeps only the events that the account's
 * address shares with at least one other attendee, then uploads them through the account API
 * client. scheduleUploads sets a daily wake-up alarm that starts this IntentService, and
 * onHandleIntent runs performUpload. Column positions in the two projections must stay in step
 * with the readRow methods of EventCursor and CalendarCursor.
 */
package com.prividor.android.meetings;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.MapFactory;
import app.database.tables.SqlUtils;

import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class EventsUploadService extends IntentService {
	private static final String LOG_TAG = EventsUploadService.class.getSimpleName();

	/**
	 * CalendarCursor.readRow reads these columns by position 0 to 3, so reordering them corrupts
	 * CalendarInfo.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
			CalendarContract.Calendars._ID,
			CalendarContract.Calendars.NAME,
			CalendarContract.Calendars.ACCOUNT_NAME,
			CalendarContract.Calendars.ACCOUNT_TYPE
	};

	/**
	 * EventCursor.readRow reads these columns by position 0 to 9, so a new column belongs at the
	 * end.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
			CalendarContract.Events._ID,
			CalendarContract.Events._SYNC_ID,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.TITLE,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
			CalendarContract.Events.ORGANIZER,
			CalendarContract.Events.STATUS,
			CalendarContract.Events.AVAILABILITY,
			CalendarContract.Events.CALENDAR_ID
	};

	public EventsUploadService() {
		super( LOG_TAG );
	}

	private void filterEventsByEmail(List<UploadedCalendarEvent> events, String emailAddress) {
		// Removing through the iterator edits the list in place without a
		// ConcurrentModificationException.
		for (Iterator<UploadedCalendarEvent> iIter = events.iterator(); iIter.hasNext(); ) {
			UploadedCalendarEvent event = iIter.next();
			if (!hasMatchingAttendee( event, emailAddress )) {
				iIter.remove();
			}
		}
	}

	private Map<Long, CalendarInfo> loadCalendars() {
		Map<Long, CalendarInfo> map = MapFactory.newHashMap();

		ContentResolver cr = this.getContentResolver();
		Cursor cur = cr.query( CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null );
		CalendarCursor calendarCursor = new CalendarCursor( cur );

		List<CalendarInfo> calendars = calendarCursor.readAll();
		for (CalendarInfo calendar : calendars) {
			map.put( calendar.id, calendar );
		}

		return map;
	}

	protected void performUpload() throws ApiException, IOException {
		AccountManager am = AccountManager.getInstance();

		// An unverified account skips loading and uploading entirely, and nothing is logged.
		if (am.isNotVerified()) {
			return;
		}

		AppLogger.logInfo( LOG_TAG, "Uploading events" );

		List<UploadedCalendarEvent> events = loadEvents();
		// Attendee addresses are compared with this address ignoring case, so it is passed
		// exactly as stored.
		filterEventsByEmail( events, am.requireAccountData().getEmailAddress() );
		am.getApiClient().uploadEvents( events );

		AppLogger.logInfo( LOG_TAG, "Events uploaded successfully" );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Any failure, including API and IO exceptions, is only logged; nothing is retried
			// here.
			performUpload();
		} catch (Exception e) {
			AppLogger.logError(LOG_TAG, "Error encountered while uploading events", e);
		}
	}

	private boolean hasMatchingAttendee(UploadedCalendarEvent event, String emailAddress) {
		// Only events with at least two attendees, one of them the given address, are kept
		List<Attendee> attendees = event.getAttendees();
		if (attendees == null || attendees.size() < 2) {
			return false;
		}

		for (Attendee attendee : attendees) {
			String attendeeAddress = attendee.getEmail().toLowerCase();
			if (attendeeAddress.equalsIgnoreCase(emailAddress)) {
				return true;
			}
		}

		return false;
	}

	public static void scheduleUploads(Context context, boolean on) {
		AlarmManager am = (AlarmManager) context.getSystemService( ALARM_SERVICE );
		Intent intent = new Intent( context, EventsUploadService.class );
		// The same request code and intent yield a matching PendingIntent, which is what lets
		// cancel remove the alarm set earlier.
		PendingIntent pi = PendingIntent.getService( context, 0, intent, 0 );
		if (on) {
			// withHourOfDay changes only the hour, so at 15:20 today the first run is tomorrow at
			// 04:20, and runs repeat every 24 hours after that.
			long firstRunTime = DateTime.now().plusDays( 1 ).withHourOfDay( 4 ).getMillis();
			am.setRepeating( AlarmManager.RTC_WAKEUP, firstRunTime, TimeUnit.DAYS.toMillis( 1 ), pi );
		} else {
			am.cancel( pi );
		}
	}

	protected List<UploadedCalendarEvent> loadEvents() {
		Map<Long, CalendarInfo> calendarMap = loadCalendars();

		// Events between 60 days ago and 60 days from now
		long startDate = DateTime.now().minusDays( 60 ).getMillis();
		long endDate = DateTime.now().plusDays( 60 ).getMillis();
		// Both bounds are strict and only events flagged with attendee data are read, so an event
		// ending exactly at the upper bound is left out.
		String selection = CalendarContract.Events.DTSTART + " > ? AND " + CalendarContract.Events.DTEND + " < ? AND " + CalendarContract.Events.HAS_ATTENDEE_DATA + " = 1";
		String[] args = SqlUtils.toStringArray( new long[]{startDate, endDate} );

		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query( CalendarContract.Events.CONTENT_URI,  EVENT_PROJECTION, selection, args, null );
		List<UploadedCalendarEvent> events = new EventCursor( cur ).readAll();
		for (UploadedCalendarEvent event : events) {
			// Attendees are looked up by the event id, while the calendar map is keyed by the
			// local id that readRow filled from CALENDAR_ID; an unknown calendar passes null to
			// readUploadData.
			event.setAttendees( loadAttendees( event.getId() ) );
			event.readUploadData( calendarMap.get( event.getLocalId() ));
		}

		return events;
	}

	protected List<Attendee> loadAttendees(long eventId) {
		// Reads attendee rows with the projection and cursor class from CalendarMeetingsLoader.
		Cursor cur = CalendarContract.Attendees.query(getContentResolver(), eventId, CalendarMeetingsLoader.ATTENDEE_PROJECTION);
		return new CalendarMeetingsLoader.AttendeeCursor( cur ).readAll();
	}

	private static class EventCursor extends SqlUtils.EntityCursor<UploadedCalendarEvent> {
		public EventCursor(Cursor cursor) {
			super( cursor );
		}

		@Override
		public UploadedCalendarEvent readRow() {
			UploadedCalendarEvent event = new UploadedCalendarEvent();
			event.setId( getLong( 0 ) );
			event.setExternalIdentifier( getString( 1 ) );
			// ALL_DAY arrives as an integer, so any positive value counts as all-day.
			event.setAllDay( getInt( 2 ) > 0 );
			event.setTitle( getString( 3 ) );
			event.setStartDate( new DateTime( getLong( 4 ) ) );
			event.setEndDate( new DateTime( getLong( 5 ) ) );
			event.setCurrentUserEmail( getString( 6 ) );
			event.checkAttendanceValue( getInt( 7 ) );
			event.checkAvailabilityValue( getInt( 8 ) );
			event.setLocalId( getLong( 9 ));
			return event;
		}
	}

	protected static class CalendarInfo {
		/**
		 * Holder for one calendar row, built by CalendarCursor and keyed by its id in
		 * loadCalendars.
		 */
		long id;
		String name;
		String accountName;
		String accountType;

		public CalendarInfo(long id, String name, String accountName, String accountType) {
			this.id = id;
			this.name = name;
			this.accountName = accountName;
			this.accountType = accountType;
		}
	}

	private static class CalendarCursor extends SqlUtils.EntityCursor<CalendarInfo> {
		public CalendarCursor(Cursor cursor) {
			super( cursor );
		}

		@Override
		public CalendarInfo readRow() {
			return new CalendarInfo( getLong( 0 ), getString( 1 ), getString( 2 ), getString( 3 ) );
		}
	}
}
