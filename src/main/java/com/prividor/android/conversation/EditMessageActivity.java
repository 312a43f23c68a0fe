/*
 * Screen for editing the body and mentions of a message already held in the local store. onCreate
 * takes the message id from the intent and binds the views, then loadEditor reads the message,
 * shows its parent message if it has one, fills the edit text and attaches a text watcher.
 * loadMessage then restores the saved mentions and starts a background load of conversation
 * candidates into participants. While the user types, checkMentionTrigger filters participants by
 * the text after the last "@" before the cursor, and a tap in the list inserts a mention through
 * MentionEditor. The save item sends the edited message through MessageService, and
 * ParentMessageSubscriber either finishes with the message's remote id or shows an error.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.conversation.adapters.viewholders.MessageMediaBinder;
import com.prividor.android.conversation.keyboard.ConversationEditText;
import com.prividor.android.conversation.keyboard.mention.MentionAdapter;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.rx.ApiSubscriber;
import app.core.TaskScheduler.DebouncedTask;
import app.util.AvatarBinder;
import app.util.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EditMessageActivity extends ToolbarActivity {

	public static final String TAG = EditMessageActivity.class.getSimpleName();

	@BindView(R.id.parent_layout) LinearLayout _parentLayout;
	@BindView(R.id.vertical_bar) View _verticalBar;
	@BindView(R.id.message_edit_text) ConversationEditText _editText;
	@BindView(R.id.edit_message_tool_bar) Toolbar _toolBar;
	@BindView(R.id.send_progress_bar) ProgressBar _progressBar;
	@BindView(R.id.participants_list_view) ListView _participantsListView;
	@BindView(R.id.parent_message_view) CardView _parentMessageView;
	@BindView(R.id.parent_message_body) TextView _parentMessageBody;
	@BindView(R.id.parent_message_sender_name) TextView _parentMessageSenderName;
	@BindView(R.id.parent_msg_attachment) CardView _attachmentLayout;
	@BindView(R.id.parent_msg_attachment_image) ImageView _attachmentImage;
	@BindView(R.id.parent_msg_attachment_icon) ImageView _attachmentIcon;

	/**
	 * Puts only "message_id" in the intent; onCreate finishes at once when that extra is missing,
	 * because it then reads 0.
	 */
	public static Intent createIntent(Context context, long messageId){
		Intent intent = new Intent(context, EditMessageActivity.class);
		intent.putExtra("message_id", messageId);
		return intent;
	}

	private long messageId;
	private long parentMessageId;
	private MessageInfo messageToEdit;
	private List<Contact> participants = new ArrayList<Contact>();
	private MentionEditor mentionTracker;
	/**
	 * Taken when the activity object is constructed, so the account data must already be available
	 * at that point.
	 */
	private ConversationStore dataManager = AccountManager.getInstance().requireAccountData();
	private CompositeSubscription sendSubscription;

	/**
	 * process queries candidates in the conversation of messageToEdit, so loadMessage must set
	 * that field before loadParticipants runs. deliver replaces participants as a whole list.
	 */
	private DebouncedTask<ContactNameField, List<Contact>> participantsLoader =
			new DebouncedTask<ContactNameField, List<Contact>>() {
				@Override public List<Contact> process(ContactNameField input) {
					return dataManager.getConversationCandidates(messageToEdit.getConversationId(), input).readAll();
				}

				@Override public void deliver(List<Contact> result, ContactNameField input) {
					participants = result;
				}
			};

	private void setupToolbar() {
		setSupportActionBar(_toolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	private MentionAdapter mentionAdapter;

	/**
	 * Does nothing until showMentions has created the adapter.
	 */
	private void dismissMentions() {
		if (mentionAdapter != null) {
			mentionAdapter.clear();
		}
	}

	private MentionAdapter getMentionAdapter() {
		if (mentionAdapter == null) {
			mentionAdapter = new MentionAdapter(this, R.layout.list_item_mention);
		}

		return mentionAdapter;
	}

	/**
	 * Starts a builder from the stored message, so only the body and mentions change. The request
	 * runs on the io scheduler and reports back on the main thread.
	 */
	private void sendMessage() {
		MessageService messageService = new MessageService();

		MessageInfo.Builder builder = messageToEdit.toBuilder();

		String messageBody = _editText.getText().toString();

		// Empty text sends nothing and shows no error. The editor text is seeded with a trailing
		// space, so a body of only spaces is not empty and is sent.
		if (messageBody == null || messageBody.isEmpty()) {
			return;
		}

		builder.setBody(messageBody);
		if (mentionTracker != null) {
			builder.setMentions(mentionTracker.getMentions());
		}

		// The subscription is kept so that onDestroy can cancel an edit that is still in flight.
		if (sendSubscription == null) {
			sendSubscription = new CompositeSubscription();
		}
		sendSubscription.add( messageService.editMessage(builder.build())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ParentMessageSubscriber()));

		// ParentMessageSubscriber hides the progress bar again on both success and error.
		setSendingProgress(true);
	}

	private void checkMentionTrigger() {
		int cursorPosition = _editText.getSelectionEnd();
		// Keeps the substring end inside the text.
		if (_editText.getText() == null || _editText.getText().length() < cursorPosition) {
			return;
		}

		String input = _editText.getText().toString().substring(0, cursorPosition);

		// Cursor at position 0 gives empty input, and the mention list is cleared.
		if (input == null || input.length() <= 0) {
			dismissMentions();
			return;
		}

		int lastTriggerIndex = input.lastIndexOf("@");
		if (lastTriggerIndex < 0 || lastTriggerIndex > input.length()) {
			dismissMentions();
			return;
		}

		String mentionSearch = input.substring(lastTriggerIndex);
		if (mentionSearch != null) {
			showMentions(findMatchingContacts(mentionSearch.substring(1).toLowerCase()));
		}
	}

	/**
	 * Own contact is excluded. Until the loader delivers, participants is empty and the result is
	 * an empty list.
	 */
	private List<Contact> findMatchingContacts(String query) {
		List<Contact> contacts = new ArrayList<Contact>();

		for (Contact contact : participants) {
			if (!isCurrentUser(contact) && matchesQuery(contact, query)) {
				contacts.add(contact);
			}
		}

		return contacts;
	}

	private void loadEditor() {

		// Reads into a local variable; the field messageToEdit is assigned later, in loadMessage.
		MessageInfo messageToEdit = dataManager.getMessageRecordByMessageId(messageId);

		// An unknown id leaves the editor empty, with no text watcher and no mention tracker.
		if(messageToEdit == null) {
			return;
		}

		// Replaces any parent id taken from the intent with the stored message's own value.
		parentMessageId = messageToEdit.getParentMessageId();

		if(parentMessageId > 0){
			loadParentMessage();
		}

		// Text is set before the watcher is attached, so filling the editor does not run
		// checkMentionTrigger. The appended space separates the old body from new input.
		_editText.setText(messageToEdit.getBody() + " ");
		_editText.requestFocus();

		_editText.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mentionTracker != null) {
					mentionTracker.onTextChanged(start, before, count);
				}
				checkMentionTrigger();
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});

		// Created after the watcher is attached, which is why the watcher checks mentionTracker
		// for null.
		mentionTracker = new MentionEditor(_editText);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);

		// Runs after mentionTracker exists, so restoreMentions is not skipped.
		loadMessage(messageId);
	}

	private void loadParentMessage() {
		MessageInfo messageToDisplay = dataManager.getMessageRecordByMessageId(parentMessageId);
		if (messageToDisplay == null) {
			return;
		}

		_parentMessageView.setVisibility(View.VISIBLE);
		// Color 0 is fully transparent ARGB, which removes the layout background while the parent
		// card is shown.
		_parentLayout.setBackgroundColor(0);
		bindParentMessageHeader(messageToDisplay);
		MessageMediaBinder.getInstance().bindMessage(
				messageToDisplay, _parentMessageBody, _attachmentLayout, _attachmentImage, _attachmentIcon);
	}

	private void setSendingProgress(boolean isSending) {
		if (isSending) {
			_progressBar.setVisibility(View.VISIBLE);
		}
		else {
			_progressBar.setVisibility(View.GONE);
		}
	}

	private void showSendFailed() {
		SnackbarUtils.createShortErrorSnackbar(this,
				getString(R.string.bulletin_composer_send_failed))
				.show();
	}

	/**
	 * The contacts source is passed as the task input; the result arrives through
	 * participantsLoader.deliver.
	 */
	public void loadParticipants() {
		AccountManager.getInstance().getDispatcher().execute(participantsLoader, dataManager.getContactsSource());
	}

	@Override protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		messageId = getIntent().getLongExtra("message_id", 0);
		// loadEditor overwrites this value with the parent id of the stored message.
		parentMessageId = getIntent().getLongExtra("Parent_message_id",0);
		// Exits before setContentView, so no views are bound for a missing id.
		if (messageId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_edit_message);
		// Views must be bound before loadEditor, because loadEditor writes to them.
		ButterKnife.bind(this);

		loadEditor();

		setupToolbar();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_message_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.save_message:
				sendMessage();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Unsubscribing stops ParentMessageSubscriber from touching views or finishing the activity
	 * after destroy.
	 */
	@Override protected void onDestroy() {
		if (sendSubscription != null) {
			sendSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	/**
	 * The parameter holds the parent message, not the one being edited. Own messages keep the
	 * layout's colors; other senders get their avatar color on the bar and on the name.
	 */
	private void bindParentMessageHeader(MessageInfo messageToEdit) {
		Contact sender = AccountManager.getInstance().requireAccountData().getContactById(messageToEdit.getContactId());

		if (sender != null) {
			_parentMessageSenderName.setText(sender.getDisplayName());

			// Make sure we don't override color scheme
			if (!isOwnMessage(messageToEdit)) {
				int color = AvatarBinder.avatarColor(this, sender.getAvatarHash());
				_verticalBar.setBackgroundColor(color);
				_parentMessageSenderName.setTextColor(color);
			}

			_parentMessageBody.setTextColor(getResources().getColor(R.color.zinc_medium_gray));
		}
	}


	protected boolean isOwnMessage(MessageInfo messageToEdit) {
		return messageToEdit.getContactId() == AccountManager.getInstance().requireAccountData().getOwnContactId();
	}

	/**
	 * createdAt tells the sender apart from another participant. Example: for sender "Ann" with
	 * short name "Ann L.", another "Ann" with short name "Ann S." returns "Ann L.". Another with
	 * the same short name returns the full name. With no other "Ann" the result is "Ann".
	 */
	private String resolveSenderName(Contact sender) {
		boolean isUniqueName = true;
		for (Contact participant : participants) {
			if (participant.getFirstName().equalsIgnoreCase(sender.getFirstName())
					&& sender.getCreatedAt() != participant.getCreatedAt()) {
				isUniqueName = false;
				if (participant.getShortName().equalsIgnoreCase(sender.getShortName())) {
					return sender.getFullName();
				}
			}
		}

		if (isUniqueName) {
			return sender.getFirstName();
		}

		return sender.getShortName();
	}

	private void loadMessage(long messageId) {
		messageToEdit = dataManager.getMessageRecordByMessageId(messageId);
		if (mentionTracker != null) {
			// messageToEdit is not null-checked here; loadEditor only reaches this point after the
			// same id was found.
			mentionTracker.restoreMentions(messageToEdit.getMentions());
		}

		loadParticipants();
	}


	private boolean isCurrentUser(Contact ci) {
		return (dataManager.getOwnContactId() == ci.getId());
	}

	/**
	 * The adapter and click listener are installed only on the first call; later calls replace the
	 * adapter's list and refresh it.
	 */
	private void showMentions(List<Contact> contacts) {
		if (_participantsListView.getAdapter() == null) {
			_participantsListView.setAdapter(getMentionAdapter());
			_participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Checks the position against the adapter's count. The list is cleared after
					// any tap, even one outside that range.
					if (parent.getAdapter() != null && parent.getAdapter().getCount() > position) {
						Contact contact = (Contact) parent.getAdapter().getItem(position);
						mentionTracker.mentionUser(contact, resolveSenderName(contact));
					}
					getMentionAdapter().clear();
				}
			});
		}
		getMentionAdapter().setParticipants(contacts);
		getMentionAdapter().notifyDataSetChanged();
	}

	/**
	 * The query arrives already lower-cased. It matches by prefix on the full, first or last name,
	 * so "jo" matches "John Smith" and "Mary Jones". Each check guards only on getFullName being
	 * non-null.
	 */
	private boolean matchesQuery(Contact ci, String query) {
		if (ci.getFullName() != null && ci.getFullName().toLowerCase().startsWith(query)) {
			return true;
		}
		if (ci.getFullName() != null && ci.getFirstName().toLowerCase().startsWith(query)) {
			return true;
		}
		if (ci.getFullName() != null && ci.getLastName().toLowerCase().startsWith(query)) {
			return true;
		}

		return false;
	}

	/**
	 * Handles the result of the edit request on the main thread.
	 */
	private class ParentMessageSubscriber extends ApiSubscriber<MessageInfo> {

		@Override
		public void onNext(MessageInfo message) {
			setSendingProgress(false);
			// A null result hides the progress bar but leaves the screen open.
			if ( message != null ) {
				Log.d(TAG,"Edit Message" + message.getEditedAt());
				// The caller receives the server-side id of the edited message, not the local
				// messageId.
				setResult(RESULT_OK, new Intent().putExtra("message_id", message.getRemoteId()));
				finish();
			}
		}
		@Override
		public void onError(Throwable throwable) {
			// The base handler runs first; this handler then hides the progress bar and shows a
			// short error snackbar.
			super.onError(throwable);
			setSendingProgress(false);
			showSendFailed();
			Log.d(TAG,"Edit Message" + "Error" + throwable.getMessage());
		}
	}
}
