/*
 * Tests the meetings screen and the daily calendar upload against an in-memory calendar provider
 * registered under the CalendarContract authority. The nested provider keeps the calendars, events
 * and attendees tables, plus an instances view derived from events, in SQLite. addMeeting and
 * signInWithCalendar fill it through the app's ContentResolver. The tests grant READ_CALENDAR,
 * launch screens or run the upload service found among the scheduled alarms, and check the list
 * rows, the started intents and their extras, and what the stub server receives. The last test
 * covers the inbox banner that requests calendar permission and the modal shown after the grant.
 */
package com.prividor.android.meetings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import stubs.api.ApiServer;

/** Job 44: meetings read from the device calendar; the daily upload of the user's shared meetings. */
public class MeetingsTest extends AppTestBase {

    /** The device's calendar: its events and attendees tables, queried as the provider's URIs name them. */
    public static class Calendar extends ContentProvider {
        /**
         * This database is created in onCreate. Every query and insert goes to the table named by
         * the URI's first path segment.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // SQLiteDatabase.create(null) gives an in-memory database with no file, so each
            // provider instance starts empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT, account_type TEXT)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, _sync_id TEXT, allDay INTEGER DEFAULT 0, title TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, organizer TEXT, eventStatus INTEGER DEFAULT 1,"
                    + " availability INTEGER DEFAULT 0, calendar_id INTEGER, hasAttendeeData INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeType INTEGER DEFAULT 1, attendeeStatus INTEGER DEFAULT 1)");
            // The view yields one instance per event, with begin and end copied from dtstart and
            // dtend and selfAttendeeStatus fixed at 1. end is bracketed because END is an SQL
            // keyword.
            db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, dtstart AS begin, dtend AS [end], title, allDay,"
                    + " 1 AS selfAttendeeStatus FROM events");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the request URI, and addMeeting reads it back with
            // getLastPathSegment.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Inserts a one-hour event in calendar 1 that starts startsInHours hours from now. For
     * example, 2 puts the start 7,200,000 ms ahead and the end 10,800,000 ms ahead. It then adds
     * one attendee row per email and returns the event id.
     */
    private long addMeeting(String title, long startsInHours, String... attendees) {
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, title);
        event.put(Events.DTSTART, System.currentTimeMillis() + startsInHours * 3_600_000L);
        event.put(Events.DTEND, System.currentTimeMillis() + (startsInHours + 1) * 3_600_000L);
        // Calendar 1 is the first row signInWithCalendar inserts into the empty calendars table,
        // whose INTEGER PRIMARY KEY starts at 1.
        event.put(Events.CALENDAR_ID, 1);
        long id = Long.parseLong(app.getContentResolver().insert(Events.CONTENT_URI, event).getLastPathSegment());
        for (String email : attendees) {
            ContentValues attendee = new ContentValues();
            attendee.put(Attendees.EVENT_ID, id);
            attendee.put(Attendees.ATTENDEE_EMAIL, email);
            // Each email must contain '@'. Otherwise indexOf returns -1 and substring throws.
            attendee.put(Attendees.ATTENDEE_NAME, email.substring(0, email.indexOf('@')));
            app.getContentResolver().insert(Attendees.CONTENT_URI, attendee);
        }
        return id;
    }

    private void signInWithCalendar() {
        // The provider is registered before signIn, so the calendar authority already resolves to
        // it while sign-in runs.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        signIn(ME);
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.NAME, "Work");
        // The calendar belongs to the signed-in user's address.
        work.put(CalendarContract.Calendars.ACCOUNT_NAME, ME);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, work);
    }

    @Test
    public void meetingOnTheMeetingsScreenBecomesAGroupWithItsAttendees() {
        signInWithCalendar();
        addMeeting("Budget review", 2, ME, "bob@acme.example", "cy@acme.example");
        // Focus time has only the user as attendee. The list is expected to show one row, so only
        // Budget review is listed.
        addMeeting("Focus time", 3, ME);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);

        MeetingsActivity meetings = launch(MeetingsActivity.class, MeetingsActivity.createIntent(app));
        ListView list = ((MeetingsFragment) meetings.getContentFragment()).getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent compose = shadowOf(meetings).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("Budget review", compose.getStringExtra("title"));
        // Two contact ids are passed, matching the two attendees of Budget review besides ME.
        assertEquals(2, compose.getLongArrayExtra("selectedContactIds").length);

        // its view made again, as on coming back from the back stack, lists the meeting again
        MeetingsFragment fragment = (MeetingsFragment) meetings.getContentFragment();
        // Detaching and re-attaching with commitNow destroys and recreates the fragment's view
        // synchronously, so the wait checks that the new view is refilled.
        meetings.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        meetings.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        waitUntil(() -> fragment.getListView().getCount() == 1);
    }

    @Test
    public void withoutMeetingsTheScreenSaysSo() {
        signInWithCalendar();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        MeetingsActivity meetings = launch(MeetingsActivity.class, MeetingsActivity.createIntent(app));
        View none = meetings.findViewById(R.id.meetings_no_events);
        // With no events in the calendar, the no-events view must become visible. Its text is
        // compared trimmed.
        waitUntil(none::isShown);
        assertEquals(app.getString(R.string.meetings_no_events), texts(none).trim());
    }

    @Test
    public void dailyUploadPostsTheUsersMeetingsWithOthers() {
        signInWithCalendar();
        addMeeting("Budget review", 2, ME, "bob@acme.example");
        addMeeting("Focus time", 3, ME);
        // Only the first meeting includes both the user and someone else. The upload is expected
        // to carry exactly that one event.
        addMeeting("Others' sync", 4, "bob@acme.example", "cy@acme.example");

        // the upload the sign-in scheduled, run as the alarm would start it
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent[] upload = new Intent[1];
        // Polls the scheduled alarms for a PendingIntent whose saved intent targets
        // EventsUploadService. The one-element array lets the lambda store the intent it finds.
        waitUntil(() -> (upload[0] = alarms.getScheduledAlarms().stream().<Intent>map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> EventsUploadService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null)) != null);
        // The service is built from the alarm's own intent, and handleIntent runs its work on this
        // thread.
        Robolectric.buildIntentService(EventsUploadService.class, upload[0]).create().handleIntent();

        waitUntil(() -> !ApiServer.eventsOf(ME).isEmpty());
        List<JsonNode> events = ApiServer.eventsOf(ME);
        assertEquals(events.toString(), 1, events.size());
        // get(1) returns null when the uploaded event has fewer than two attendees, and path then
        // throws, failing the test.
        assertEquals("bob@acme.example", events.get(0).path("attendees").get(1).path("email").asText());
    }

    @Test
    public void withoutCalendarPermissionTheInboxAsksForItAndTheGrantIsAcknowledged() {
        signInAndSync(ApiServer.addConversation("Lunch", ME, "bob@acme.example"));
        // the app was first started two days ago
        account().requireAccountData().getSettings().putPairs("firstLaunchTimestamp", System.currentTimeMillis() - 2 * 86_400_000L);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        View banner = inbox.findViewById(R.id.recent_next_meeting_banner_permissions_nue);
        waitUntil(banner::isShown);

        long now = System.currentTimeMillis();
        // A down event and an up event 50 ms apart at the view's origin make a tap. Idling the
        // main looper for a second lets the click and any posted work run.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(inbox.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest asked = shadowOf(inbox).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The shadow app is granted the permission first, then the result is handed to the
        // activity directly, because Robolectric does not deliver permission results by itself.
        inbox.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent next;
        // Skips started activities until the modal appears. If none is the modal,
        // getNextStartedActivity returns null and getComponent throws.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!NextMeetingNueModalActivity.class.getName().equals(next.getComponent().getClassName()));
        NextMeetingNueModalActivity modal = launch(NextMeetingNueModalActivity.class, next);
        assertEquals(app.getString(R.string.next_meeting_nue_modal_after_permission_summary),
                texts(modal.dialog.findViewById(R.id.textView_next_meeting_nue_modal_subtitle)).trim());
        assertEquals(app.getString(R.string.next_meeting_nue_modal_title), texts(modal.dialog.findViewById(R.id.textView_next_meeting_nue_modal_title)).trim());
        modal.dialog.findViewById(R.id.dialog_next_meeting_nue_ok_button).performClick();
        shadowOf(modal.getMainLooper()).idle();
        assertTrue(modal.isFinishing());
        // Drains the remaining started intents. Each must have no component, so no named activity
        // was started after OK.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // no compose: only the permission prompt
        }
    }
}
