/*
 * Shows the conversations from a conversation cursor, using a full row layout for unarchived
 * conversations and an undo layout for archived ones. Full rows are filled through a ViewHolder
 * kept in the view's tag. Archive rows either wire an undo button or collapse, then commit the
 * archive and notify the ArchiveListener. refreshDates computes the timestamp boundaries once per
 * cursor change. While the voice-assist helper has an until time, each row's long-press, release
 * and tap gestures are published through three observables.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.calling.voip.BaseCall;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.prividor.android.widget.PulsingTouchView;

import app.core.AccountManager;
import app.database.tables.ConversationTable.ConversationCursor;
import app.model2.ConversationInfo;
import app.model2.Contact;
import app.registry.RequestManager;
import app.ui.widget.rx.KeyedSubscriptionHolder;
import app.util.Animations;
import app.util.AvatarBinder;
import app.util.DisplayUtils;
import app.util.TimeFormats;
import app.util.TouchGestureListener;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;

public class RecentConversationsAdapter extends CursorAdapter
{
	/**
	 * One holder per gesture kind: long press, release and tap. Each is keyed by the
	 * conversation's local id as a string. createSwipeTouch fills them, and clearSubjects removes
	 * one key from all three.
	 */
	private KeyedSubscriptionHolder<ConversationEvent> firstSubject = new KeyedSubscriptionHolder<>();
	private KeyedSubscriptionHolder<ConversationEvent> secondSubject = new KeyedSubscriptionHolder<>();
	private KeyedSubscriptionHolder<ConversationEvent> thirdSubject = new KeyedSubscriptionHolder<>();
	private Context appContext;

	/**
	 * Only refreshDates sets these, so they stay fixed until the next cursor change. Example: with
	 * now at 15:30 on day D, startOfToday is D 00:00, sixDaysAgo is D-6 00:00, and yearAgo is one
	 * year before D+1 00:00.
	 */
	private DateTime now;
	private DateTime startOfToday;
	private DateTime startOfTomorrow;
	private DateTime sixDaysAgo;
	private DateTime yearAgo;

	protected final LayoutInflater inflater;
	/**
	 * Local id of the conversation whose row shows the voice-assist icon. Null means none, which
	 * also stops bindView from clearing the gesture keys of recycled rows.
	 */
	private Long selectedId = null;
	private VoiceAssistPrefs voiceHelper;
	private ArchiveListener listener;

	public RecentConversationsAdapter(Context context) {
		super(context, null, false);
		appContext = context;
		inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refreshDates();
	}

	public RecentConversationsAdapter(Context context, ArchiveListener listener) {
		this(context);
		this.listener = listener;
	}

	private boolean hasSelectedId() {
		return selectedId != null;
	}

	private void clearSubjects(String id) {
		firstSubject.removeKey(id);
		secondSubject.removeKey(id);
		thirdSubject.removeKey(id);
	}

	private void refreshDates() {
		now = DateTime.now();
		startOfToday = now.withTimeAtStartOfDay();
		startOfTomorrow = startOfToday.plusDays(1); // 12 midnight
		sixDaysAgo = startOfToday.minusDays(6); // last 7 days include today
		yearAgo = startOfTomorrow.minusYears(1);
	}

	private VoiceAssistPrefs getVoiceHelper() {
		if (voiceHelper == null) {
			voiceHelper = new VoiceAssistPrefs();
		}
		return voiceHelper;
	}

	public Observable<ConversationEvent> observeFirst() {
		return firstSubject.getObservable();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// CursorAdapter has already moved the cursor to this row's position, so readRow returns
		// this row's conversation.
		ConversationCursor theCursor = getCursor();
		final ConversationInfo conversation = theCursor.readRow();
		// Archived rows use the undo layout, which has no ViewHolder, so they are handled
		// separately and skip everything below.
		if( conversation.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED )
		{
			bindArchiveState( view, conversation );
			return;
		}
		ViewHolder viewHolder;
		// A row without a tag was just inflated. A tagged row is recycled and still holds the
		// previous conversation's id, whose gesture keys are dropped when a selected id is set.
		if( view.getTag() == null )
		{
			viewHolder = new ViewHolder( context, view );
			view.setTag( viewHolder );
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
			if (hasSelectedId()) {
				clearSubjects(String.valueOf(viewHolder.getConversationId()));
			}
		}
		viewHolder.bindConversation(
				context,
				conversation,
				theCursor.getLastViewedRemoteMessageId(),
				theCursor.hasLastMessageFailed(),
				now,
				startOfToday,
				startOfTomorrow,
				sixDaysAgo,
				yearAgo);
		// bindConversation hides the voice-assist icon, so it is shown again here only for the
		// selected conversation.
		if (hasSelectedId() && selectedId == conversation.getLocalId()) {
			viewHolder.showVoiceAssist();
		}

		// Gesture tracking is attached only while the helper reports an until time. Otherwise any
		// listener left from an earlier bind is removed.
		if (getVoiceHelper().getUntilTime() != null) {
			view.setOnTouchListener(createSwipeTouch(view, conversation));
		} else {
			view.setOnTouchListener(null);
		}
	}

	public Observable<ConversationEvent> observeSecond() {
		return secondSubject.getObservable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are discarded for archived rows and for views without a ViewHolder tag
		// (undo rows). newView then inflates the layout that matches the row's state, instead of
		// bindView receiving the wrong layout.
		ConversationInfo convInfo = getItem(position);
		if( convInfo.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED )
			convertView = null;
		else if( convertView != null && !( convertView.getTag() instanceof ViewHolder ) )
			convertView = null;
		return super.getView( position, convertView, parent );
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ConversationCursor theCursor = getCursor();
		final ConversationInfo conversation = theCursor.readRow();
		boolean isArchived = conversation.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED;
		int resId = isArchived ? R.layout.list_item_archive_undo : R.layout.list_item_conversation;
		return inflater.inflate(resId, parent, false);
	}

	private void animateCollapse( final View view, final  ConversationInfo conversation )
	{
		// Starts from a fixed 75 dp height. For example, at 2 px per dp that is 150 px, so at
		// interpolatedTime 0.5 the row is 150 - 75 = 75 px tall. At the final frame the row is
		// hidden outright.
		final int collapseHeight = (int) DisplayUtils.dpToPx( 75f );
		Animation collapseAnim = new Animation() {
			@Override
			protected void applyTransformation( float interpolatedTime, Transformation t )
			{
				if( interpolatedTime == 1 )
					view.setVisibility( View.GONE );
				else
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = collapseHeight - (int) ( collapseHeight * interpolatedTime );
					view.requestLayout();
				}
			}
			@Override
			public boolean willChangeBounds() { return true; }
		};
		collapseAnim.setAnimationListener( new Animations.EmptyAnimationListener()
		{
			@Override
			public void onAnimationEnd( Animation animation )
			{
				AccountManager.getInstance().updateArchivedConversation( conversation );
				if( listener != null )
					listener.onChanged();
			}
		} );
		collapseAnim.setDuration( 200 );
		view.startAnimation( collapseAnim );
	}

	private void bindArchiveState( View view, final ConversationInfo conversation )
	{
		// A recently archived row offers undo, while any other archived state collapses the row
		// and commits the archive.
		if( conversation.getArchivedState() ==
				ConversationInfo.ArchiveState.RECENTLY_ARCHIVED )
		{
			view.findViewById( R.id.archived_conversation_undo ).setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick( View v )
						{
							// The click handler is set on every bind, replacing the one from the
							// row's previous conversation.
							AccountManager.getInstance().
									unarchiveConversation( conversation );
							if( listener != null )
								listener.onChanged();
						}
					} );
		}
		else
			animateCollapse( view, conversation );
	}

	public void updateCursor(ConversationCursor cursor) {
		// Dates are refreshed before the swap so rows from the new cursor format against the
		// current day. changeCursor also closes the old cursor.
		refreshDates();
		changeCursor(cursor);
	}

	@Override
	public ConversationCursor getCursor() {
		return (ConversationCursor)super.getCursor();
	}

	@Override
	public ConversationInfo getItem(int position) {
		ConversationCursor theCursor = getCursor();
		theCursor.moveToPosition(position);
		return theCursor.readRow();
	}

	public void setSelectedId(Long selectedId) {
		this.selectedId = selectedId;
	}

	public Observable<ConversationEvent> observeThird() {
		return thirdSubject.getObservable();
	}

	/**
	 * Returns the session's active call only for a one-to-one conversation whose related contact's
	 * address equals the call's conversation id. Group conversations, a missing contact, or no
	 * call all yield null.
	 */
	protected static BaseCall findActiveCall(final ConversationInfo conversation) {
		final BaseCall call = AccountManager.getInstance().getCallSession().getActiveCall();
		final Contact relatedContact = conversation.findRelatedBuilder();
		if (conversation.isOneToOne() && call != null && relatedContact != null && call.getConversationId().equals(relatedContact.getAddress())) {
			return call;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new gesture listener for the view on each bind. Its three event streams are
	 * registered under the conversation's local id, and each touch event is mapped to a
	 * ConversationEvent carrying the conversation read for this bind.
	 */
	private TouchGestureListener createSwipeTouch(View view, final ConversationInfo conversation) {
		TouchGestureListener listener = new TouchGestureListener(appContext, view);
		final String key = String.valueOf(conversation.getLocalId());
		firstSubject.trackKeyed(key, listener.longPressEvents().map(new Func1<TouchGestureListener.TouchEvent, ConversationEvent>()
		{
			@Override
			public ConversationEvent call(TouchGestureListener.TouchEvent touchEvent)
			{
				return new ConversationEvent( touchEvent, conversation );
			}
		} ));
		secondSubject.trackKeyed(key, listener.releaseEvents().map(new Func1<TouchGestureListener.TouchEvent, ConversationEvent>() {
			@Override
			public ConversationEvent call(TouchGestureListener.TouchEvent touchEvent) {
				return new ConversationEvent(touchEvent, conversation);
			}
		}));
		thirdSubject.trackKeyed(key, listener.tapEvents().map(new Func1<TouchGestureListener.TouchEvent, ConversationEvent>(){
			@Override public ConversationEvent call(TouchGestureListener.TouchEvent touchEvent) {
				return new ConversationEvent(touchEvent, conversation);
			}
		}));
		return listener;
	}

	public static class ConversationEvent {
		private TouchGestureListener.TouchEvent event;
		private ConversationInfo conversation;

		public ConversationEvent(TouchGestureListener.TouchEvent event, ConversationInfo conversation) {
			this.event = event;
			this.conversation = conversation;
		}

		public ConversationInfo getConversation() {
			return conversation;
		}

		public TouchGestureListener.TouchEvent getEvent() {
			return event;
		}
	}

	/**
	 * Caches the row's views in the view tag and remembers which conversation and text style it
	 * currently shows.
	 */
	public static final class ViewHolder {
		private long conversationId;

		@BindView(R.id.conversation_title)
		TextView _title;
		@BindView(R.id.conversation_text)
		TextView _summary;
		@BindView(R.id.conversation_date)
		TextView _dateView;
		@BindView(R.id.conversation_group_icon)
		ImageView _groupAvatar;
		@BindView(R.id.composer_contact_avatar_container)
		RelativeLayout _contactAvatarContainer;
		@BindView(R.id.composer_contact_avatar)
		TextView _contactDefaultView;
		@BindView(R.id.composer_contact_avatar_image)
		ImageView _contactAvatarImage;
		@BindView(R.id.conversation_unread_icon)
		ImageView _unreadConversationIcon;
		@BindView(R.id.conversation_mentioned_icon)
		AppCompatImageView _mentionedConversationIcon;
		@BindView(R.id.conversation_mute_icon)
		ImageView _muteIcon;

		@BindView(R.id.conversation_voice_assist_active_icon)
		AppCompatImageView _voiceAssistIcon;

		@BindView(R.id.message_send_failure_icon)
		ImageView _messageSendFailureIcon;

		@BindView(R.id.message_audio_call_icon)
		ImageView _audioCallIcon;

		@BindView(R.id.message_video_call_icon)
		AppCompatImageView _videoCallIcon;
		@BindView(R.id.pulsing_touch_view)
		PulsingTouchView _pulsingTouchView;
		@BindView(R.id.conversation_active_request_icon)
		ImageView _activeRequestIcon;

		private AnimationDrawable videoAnimation;
		private AnimationDrawable audioAnimation;

		/**
		 * True while the unread styling is applied. bindConversation restyles only when this
		 * differs from the row's unread state.
		 */
		private boolean compactStyle;

		/**
		 * Binding comes first because the font and style calls use the bound views. Applying the
		 * non-compact style keeps compactStyle at its false default.
		 */
		public ViewHolder(Context context, View view)
		{
			ButterKnife.bind(this, view);
			DisplayUtils.setFontFromResource(_dateView, 2);
			applyCompactStyle( false, context );
		}

		/**
		 * A recycled row may still show or animate a call icon from its previous conversation.
		 * Both icons are therefore hidden and any running animation is stopped before the new call
		 * state is drawn.
		 */
		private void stopAnimations()
		{
			_audioCallIcon.setVisibility(View.GONE);
			_videoCallIcon.setVisibility(View.GONE);
			if (audioAnimation != null) {
				audioAnimation.stop();
			}
			if (videoAnimation != null) {
				videoAnimation.stop();
			}
		}

		public void bindConversation(Context context, ConversationInfo conversation, long maxViewedId, boolean lastMessageFailed,
									 DateTime now, DateTime startOfToday, DateTime startOfTomorrow, DateTime sixDaysAgo, DateTime yearAgo) {
			conversationId = conversation.getLocalId();
			_title.setText(conversation.getDisplayName());
			_dateView.setText(TimeFormats.formatChatTimestamp(context, conversation.getTimestamp(), now, startOfToday, startOfTomorrow, sixDaysAgo, yearAgo));
			_summary.setText(conversation.resolveTitle());

			// A row is unread when marked unread, or when a remote message newer than the last
			// viewed one exists. For example, last viewed id 40 and last remote id 42 give unread.
			boolean isUnread = conversation.isMarkedUnread() || maxViewedId < conversation.getLastRemoteMessageId();
			if( isUnread != compactStyle )
				applyCompactStyle( isUnread, context );

			stopAnimations();
			final BaseCall call = findActiveCall(conversation);
			// An active call of type 0 shows the video icon. Any other active call, or a call
			// start time above zero, shows the audio icon.
			if (call != null && call.getCallType() == 0) {
				showVideoCall( isUnread );
			} else if (call != null || conversation.getCurrentCallStartedAt() > 0) {
				showAudioCall(isUnread);
			}

			// Each branch sets both avatar visibilities because the row may be recycled from the
			// other kind of conversation.
			if(conversation.isOneToOne())
			{
				_contactAvatarContainer.setVisibility(View.VISIBLE);
				_groupAvatar.setVisibility(View.GONE);
				AvatarBinder.bindAvatar(_contactDefaultView, _contactAvatarImage, conversation.findRelatedBuilder());
			}
			else
			{
				_contactAvatarContainer.setVisibility(View.GONE);
				_groupAvatar.setVisibility(View.VISIBLE);
				AvatarBinder.bindGroup(_groupAvatar, conversation);
			}

			// isMember is true only for a conversation not marked unread that has an unread
			// mention. Together with isUnread it shows at most one of the two icons, and INVISIBLE
			// keeps their space in the layout.
			boolean isMember = !conversation.isMarkedUnread() && (AccountManager.getInstance().requireAccountData().hasUnreadMention(conversationId));
			_unreadConversationIcon.setVisibility(isUnread && !isMember ? View.VISIBLE : View.INVISIBLE);
			_mentionedConversationIcon.setVisibility(isMember && isUnread ? View.VISIBLE : View.INVISIBLE);
			_voiceAssistIcon.setVisibility(View.GONE);
			_pulsingTouchView.setVisibility(View.INVISIBLE);

			updateIcons(conversation, lastMessageFailed);
		}

		public void showVoiceAssist() {
			_voiceAssistIcon.setVisibility(View.VISIBLE);
		}

		private void showVideoCall(boolean isUnread) {
			_videoCallIcon.setVisibility(View.VISIBLE);
			// From Lollipop on, an animated drawable is set and started. Earlier versions get a
			// static image, and videoAnimation is left unchanged.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				int resId = isUnread ? R.drawable.video_call_animation_blue :
						R.drawable.video_call_animation_gray;
				_videoCallIcon.setImageResource(resId);
				videoAnimation = (AnimationDrawable) _videoCallIcon.getDrawable();
				videoAnimation.start();
			}
			else
			{
				int resId = isUnread ? R.drawable.ic_videolive_custom_blue_24dp_02 :
						R.drawable.ic_videolive_custom_gray_24dp_02;
				_videoCallIcon.setImageResource(resId);
			}
		}

		public long getConversationId() {
			return conversationId;
		}

		private void updateIcons(ConversationInfo conversation, boolean lastMessageFailed) {
			_muteIcon.setVisibility(conversation.isMuted() ? View.VISIBLE : View.GONE);
			_messageSendFailureIcon.setVisibility(lastMessageFailed ? View.VISIBLE : View.GONE);
			// The active-request lookup uses the conversation's remote id, not the local id kept
			// in conversationId.
			_activeRequestIcon.setVisibility(RequestManager.getInstance().
					hasActiveRequest( conversation.getRemoteId() ) ? View.VISIBLE : View.GONE );
		}

		private void applyCompactStyle( boolean compact, Context context )
		{
			compactStyle = compact;
			// Unread rows get a darker gray summary and date than read rows. Titles change font
			// but not color.
			if( compact )
			{
				DisplayUtils.setFontFromResource( _title, 8 );
				DisplayUtils.setFontFromResource( _summary, 8 );
				DisplayUtils.setFontFromResource( _dateView, 8 );
				_summary.setTextColor( ContextCompat.getColor( context, R.color.prividor_darkestGray ));
				_dateView.setTextColor( ContextCompat.getColor( context, R.color.prividor_darkestGray ));
			}
			else
			{
				DisplayUtils.setFontFromResource( _title, 4 );
				DisplayUtils.setFontFromResource( _summary, 4 );
				DisplayUtils.setFontFromResource( _dateView, 4 );
				_summary.setTextColor( ContextCompat.getColor( context, R.color.prividor_mediumDarkGray ));
				_dateView.setTextColor( ContextCompat.getColor( context, R.color.prividor_mediumDarkGray ));
			}
		}

		private void showAudioCall( boolean isUnread )
		{
			_audioCallIcon.setVisibility( View.VISIBLE );
			int resId = isUnread ? R.drawable.audio_call_animation_blue :
					R.drawable.audio_call_animation_gray;
			_audioCallIcon.setImageResource( resId );
			// The cast requires both resources to be animation drawables, or this throws
			// ClassCastException.
			audioAnimation = (AnimationDrawable) _audioCallIcon.getDrawable(  );
			audioAnimation.start();
		}
	}

	/**
	 * Called after an archive collapse has been committed or an undo has run, so the owner can
	 * refresh the list.
	 */
	public interface ArchiveListener
	{
		public void onChanged();
	}
}
