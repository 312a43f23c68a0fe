/*
 * Shows the list of calendar meetings. Each new view starts the debounced eventsCallback: its
 * process step loads events with CalendarMeetingsLoader for the store's address, and its deliver
 * step fills MeetingsAdapter or shows the empty view. The adapter groups rows under day headers,
 * and on the first fill the list scrolls to the first event that starts after today's midnight.
 * Tapping an event saves unknown attendees as contacts and opens compose with their contact ids,
 * and a RESULT_OK from compose finishes the host activity with RESULT_OK.
 */
package com.prividor.android.meetings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.model2.Contact;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.DisplayUtils;
import app.util.TimeFormats;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.compose.ComposeActivity;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MeetingsFragment extends BaseListFragment {
	@BindView(R.id.meetings_no_events) View _noEventsView;

	private MeetingsAdapter eventsAdapter;
	/**
	 * Midnight of the day the fragment was created, in milliseconds; findNearestEventIndex
	 * compares start times against it.
	 */
	protected long startOfToday;
	// By default assume we are at the top of the list, unless we can find a more accurate value
	private int nearestEventPosition = 0;

	class MeetingsAdapter extends ArrayAdapter<CalendarEvent> {
		MeetingsAdapter(Context context) {
			// Rows inflate list_item_meetings, and the base adapter writes each item's text into
			// the title view before getView overwrites it with the real title.
			super( context, R.layout.list_item_meetings, R.id.meeting_event_title );
		}

		public void replaceEvents(List<CalendarEvent> events) {
			clear();
			if (events != null) {
				addAll( events );
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView( position, convertView, parent );

			CalendarEvent event = getItem( position );
			if (position > 0) {
				CalendarEvent previousEvent = getItem( position - 1 );
				if (TimeFormats.isWithinSameDay( previousEvent.getStartTime(), event.getStartTime() )) {
					hideHeader(v);
				} else {
					showHeader(v, event);
				}
			} else {
				showHeader(v, event);
			}

			TextView dateTimeView = v.findViewById(R.id.meeting_event_date_time);
			long eventStartTime = event.getStartTime();
			dateTimeView.setText(TimeFormats.formatClockTime(eventStartTime, getContext()));

			TextView amPmView = v.findViewById(R.id.meeting_event_date_am_pm);
			amPmView.setText(TimeFormats.formatAmPm(eventStartTime, getContext()));

			TextView titleView = v.findViewById(R.id.meeting_event_title);
			titleView.setText( event.getTitle() );
			TextView attendees = v.findViewById(R.id.meeting_event_attendees);
			attendees.setText( event.getAttendeesText() );

			DisplayUtils.setFontFromResource(dateTimeView, 4);
			DisplayUtils.setFontFromResource(amPmView, 4);
			DisplayUtils.setFontFromResource(titleView, 4);
			DisplayUtils.setFontFromResource(attendees, 4);

			return v;
		}

		private void hideHeader(View v) {
			View headerView = v.findViewById(R.id.meeting_event_header);

			headerView.setVisibility(View.GONE);
		}

		private void showHeader(View v, CalendarEvent event) {
			TextView headerView = v.findViewById(R.id.meeting_event_header);

			headerView.setText(TimeFormats.formatDayLabel(event.getStartTime(), DateTime.now(), getActivity()));
			headerView.setVisibility(View.VISIBLE);
			headerView.setOnClickListener(null);
		}
	}

	private void scrollToNearestEvent() {
		// Select the nearest event at the top
		getListView().setSelectionFromTop( nearestEventPosition, 0 );
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Emptying the adapter when the view is destroyed lets a recreated view start from an
		// empty list, which deliver uses to decide whether to scroll.
		eventsAdapter.replaceEvents(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLogger.logResourceMessage(R.string.screen_meetings);

		ToolbarActivity activity = (ToolbarActivity) getActivity();
		if (activity != null) {
			activity.setToolbarTitle(getString(R.string.meetings_title));
		}
	}

	public final DebouncedTask<Void, List<CalendarEvent>> eventsCallback = new DebouncedTask<Void, List<CalendarEvent>>() {
		@Override
		public List<CalendarEvent> process(Void x) {
			CalendarMeetingsLoader eventsLoader = new CalendarMeetingsLoader( getContextOrApp(), getStore().getEmailAddress() );
			return eventsLoader.getCurrentMeetings();
		}

		@Override
		public void deliver(List<CalendarEvent> events, Void resume) {
			// The adapter is attached on every delivery, including empty results.
			setListAdapter( eventsAdapter );
			if (events == null || events.isEmpty()) {
				_noEventsView.setVisibility( View.VISIBLE );
			} else {
				// Checked before replaceEvents, so the scroll happens only on the first non-empty
				// fill, and later refreshes keep the user's position.
				boolean shouldScroll = eventsAdapter.isEmpty();
				_noEventsView.setVisibility( View.GONE );
				eventsAdapter.replaceEvents( events );
				nearestEventPosition = findNearestEventIndex(events);
				// Scroll to the event if we updated the list while the list was empty
				if (shouldScroll) {
					scrollToNearestEvent();
				}
			}
		}

	};

	/**
	 * Looks up each attendee by email, where an id of 0 means there is no contact yet, and builds
	 * each new contact from the email, with first and last names split from the full name. All new
	 * contacts are written in one upsertContacts call, which is skipped when none are new.
	 */
	public static void saveAttendeesAsContacts(List<Attendee> attendees) {
		ConversationStore store = AccountManager.getInstance().requireAccountData();
		List<Contact> newContacts = new ArrayList<>(attendees.size());
		for (Attendee attendee : attendees) {
			long id = store.getContactIdByEmail(attendee.getEmail());
			if (id == 0L) {
				Contact.ContactBuilder builder = Contact.newBuilder( attendee.getEmail() );
				builder.setFirstName( attendee.getFirstName() );
				builder.setLastName( attendee.getLastName() );
				newContacts.add( builder.build() );
			}
		}

		if (!newContacts.isEmpty()) {
			store.upsertContacts( newContacts );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setHasOptionsMenu( true );
		eventsAdapter = new MeetingsAdapter( getContextOrApp() );
		startOfToday = DateTime.now().withTimeAtStartOfDay().getMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu( true );

		final View v = inflater.inflate( R.layout.fragment_meetings, container, false );
		ButterKnife.bind( this, v );
		// The load starts with each view, after onCreate has set startOfToday, because deliver
		// uses it to pick the scroll position.
		getApp().getDispatcher().execute( eventsCallback, null );

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Attendees are saved as contacts before the ids are read, so that getContactIdsByAddress
		// can find every attendee address; the compose builder gets the event title, the event id
		// as meeting group and disallows one-to-one.
		CalendarEvent event = eventsAdapter.getItem( position );

		saveAttendeesAsContacts(event.getAttendees());
		long[] contactIds = getStore().getContactIdsByAddress(event.getAttendeeEmails());

		ComposeActivity.Builder builder = ComposeActivity.builder( getActivity() );
		builder.setContactIds( contactIds );
		builder.setTitle( event.getTitle() );
		builder.setAllowsOneToOne( false );
		builder.setMeetingGroupId( event.getId() );
		startActivityForResult( builder.build(), 0 );

		ActivityTransitions.enterFromRight( getActivity() );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );

		if (resultCode == Activity.RESULT_OK) {
			Activity activity = getActivity();
			activity.setResult( Activity.RESULT_OK );
			activity.finish();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate( R.menu.calendar, menu );
	}

	/**
	 * Returns the index of the first event, in list order, that starts strictly after
	 * startOfToday, or 0 when none does: with startOfToday at midnight, events at yesterday 15:00
	 * and today 09:00 give 1.
	 */
	private int findNearestEventIndex(List<CalendarEvent> events) {
		int i = 0;
		for (int size = events.size(); i < size; i++) {
			if (events.get( i ).getStartTime() > startOfToday) {
				return i;
			}
		}
		return 0;
	}
}
