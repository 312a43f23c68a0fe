/*
 * Lets the user name a new group and pick its members, then creates the group as a background task
 * and moves on to the new conversation. createGroup stores the task in pendingRequest and runs it
 * on the app executor. The outcome comes back as a GroupCreatedEvent on the event bus, which the
 * fragment receives only while it is resumed. On success the conversation screen opens and the
 * activity finishes with RESULT_OK; on failure pendingRequest is cleared and an error dialog
 * offers a retry that calls createGroup again. pendingRequest and the trimmed name together decide
 * whether the create button is enabled.
 */
package com.prividor.android.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ComposeRecipientsFragment;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import app.core.AppLogger;
import app.model.GroupCreatedEvent;
import app.core.util.Preconditions;
import app.cache.query.QueryResult;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.tasks.CreateGroupTask;
import app.util.MessageDialogFragment;
import app.util.UiUtils;

public class GroupComposeFragment
    extends ComposeRecipientsFragment
    implements MessageDialogFragment.PositiveListener

{
	private Unbinder unbinder;
	@BindView(R.id.group_compose_name) protected EditText _groupName;
	@BindView(R.id.add_members_btn) protected Button _createButton;
	@BindView(R.id.add_members_btn_surrogate) protected View _buttonSurrogate;
	/**
	 * Non-null while a creation task is running; it blocks a second createGroup call and keeps the
	 * create button disabled.
	 */
	private CreateGroupTask pendingRequest;

	public static GroupComposeFragment newInstance(long[] selectedContacts) {
		GroupComposeFragment result = new GroupComposeFragment();
		Bundle b = new Bundle();
		b.putLongArray("selectedContactIds", selectedContacts);
		result.setArguments(b);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.layout_group_compose, container, false);
		unbinder = ButterKnife.bind(this, result);
		addTextWatcher();
		bindRecipientViews(result);
		bindContactsList(result);
		setupListeners();
		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so GroupCreatedEvent events only arrive between the two
		// calls.
		getApp().getEventBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logResourceMessage(R.string.screen_groupComposer);
		getApp().getEventBus().register(this);
		_groupName.requestFocus();
	}

	/**
	 * The success path reads the conversation id from pendingRequest, so it relies on createGroup
	 * having set the field before the event arrives.
	 */
	public void onEventMainThread(GroupCreatedEvent event) {
		if (event.getError() == null) {
			Activity activity = getActivity();
			if (activity == null || !isContentReady()) {
				return;
			}

			Preconditions.checkNotNull(pendingRequest);
			long conversationId = pendingRequest.getConversationId();
			ConversationInfo newConvo = getApp().requireAccountData().getConversationRecordById(conversationId);
			Intent nextScreen = ConversationActivity.createIntent(activity, newConvo);
			activity.startActivity(nextScreen);
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			pendingRequest = null;
			if (!isContentReady()) {
				return;
			}

			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			// Recomputed after pendingRequest was cleared, so the name alone now decides whether
			// the button is enabled again.
			updateActionState();
			showError(event.getError());
		}
	}

	@Override
	public void onPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
		createGroup();
	}

	@Override
	protected QueryResult createLoader(String query) {
		return createRequest(query, false, getSelectedContactIds());
	}

	@Override
	protected void bindRecipientViews(View view) {
		super.bindRecipientViews(view);
		View peopleIcon = view.findViewById(R.id.compose_recipients_icon);
		if (peopleIcon != null) {
			peopleIcon.setVisibility(View.VISIBLE);
		}
		TextView leadText = view.findViewById(R.id.compose_recipients_to);
		if (leadText != null) {
			leadText.setVisibility(View.GONE);
		}
		View plus = view.findViewById(R.id.compose_recipients_plus_button);
		if (plus != null) {
			plus.setVisibility(View.GONE);
		}
	}

	@Override
	protected void updateActionState() {
		// Whitespace-only names count as empty: "  Team " trims to "Team" and enables the button,
		// while "   " trims to "" and disables it.
		boolean hasTitle = false == getTrimmedGroupName().isEmpty();
		boolean enabled = hasTitle && pendingRequest == null;
		_createButton.setEnabled(enabled);
		// The surrogate is visible exactly when the create button is disabled, and a tap on it
		// shows the no-title toast.
		_buttonSurrogate.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	private void setupListeners() {
		_createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
		_buttonSurrogate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getApp().showToastResource(R.string.group_compose_error_no_title);
			}
		});
		updateActionState();
	}

	protected void addTextWatcher() {
		_groupName.addTextChangedListener(new UiUtils.EmptyTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateActionState();
			}
		});
	}

	private String getTrimmedGroupName() {
		return _groupName.getText().toString().trim();
	}

	public void createGroup() {
		String groupName = getTrimmedGroupName();
		// Uses the same guards as updateActionState, so repeated clicks or a retry while a task is
		// running do nothing.
		if (groupName.isEmpty() || pendingRequest != null) {
			return;
		}
		// Runs before the ids are collected below, so recipients saved here are already replaced
		// when getSelectedContactIds is called.
		saveUnsavedContacts();

		long[] selectedContactIds = getSelectedContactIds();
		_createButton.setEnabled(false);
		showCreatingDialog();

		pendingRequest = getApp().createConversationRequest(groupName, selectedContactIds, getSalesforceExternalId());
		getApp().getExecutor().execute(pendingRequest);
	}

	// Recipients without a stored id are resolved through the store and replaced in place
	private void saveUnsavedContacts() {
		for (int i = 0; i < recipientsManager.recipientCount(); i++) {
			Contact contact = recipientsManager.getRecipients().get(i);
			// An id of zero or below marks a recipient that is not yet stored.
			if (0 < contact.getId()) {
				continue;
			}

			contact = getStore().saveContact(contact);
			// Replacing at the same index keeps the recipient count unchanged, so the loop bound
			// stays valid.
			recipientsManager.replaceRecipientAt(i, contact);
		}
	}

	private String getSalesforceExternalId() {
		// newInstance does not put this key, so with its arguments the value passed to the request
		// is null.
		return getArguments().getString("salesforceExternalId");
	}

	@Override
	protected void refreshAdapter() {

	}

	/**
	 * The dialog can't be cancelled by touching outside it, and dismissCreatingDialog finds it
	 * again by the "creatingGroup" tag.
	 */
	private void showCreatingDialog() {
		MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(getActivity());
		builder.setCanceledOnTouchOutside(false);
		builder.setView(R.layout.dialog_creating_group);
		DialogFragment creatingGroup = builder.create();
		creatingGroup.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		creatingGroup.show(getChildFragmentManager(), "creatingGroup");
	}

	private void dismissCreatingDialog() {
		// There is nothing to dismiss if the dialog was never shown or its dialog is not created
		// yet.
		DialogFragment creatingGroup = (DialogFragment) getChildFragmentManager().findFragmentByTag("creatingGroup");
		if (creatingGroup == null || creatingGroup.getDialog() == null) {
			return;
		}
		creatingGroup.getDialog().dismiss();
	}

	private void showError(PrividorException error) {
		dismissCreatingDialog();

		ApiException apiException = null;
		if (error instanceof ApiException) {
			apiException = (ApiException) error;
		}

		MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(getActivity());
		builder.setTitle(R.string.group_compose_error_title);
		builder.setCanceledOnTouchOutside(true);

		// Only a deactivated_talkers API error that carries a message shows that message, with a
		// single OK button. Any other failure shows the generic body with Cancel and Try again,
		// and Try again leads to onPositiveClick.
		if (null != apiException &&
		    "deactivated_talkers".equals(apiException.getErrorCode()) &&
		    null != apiException.getMessage())
		{
			builder.setMessage(apiException.getMessage());
			builder.setNegativeButton(R.string.ok);
		} else {
			builder.setMessage(R.string.group_compose_error_body);
			builder.setNegativeButton(R.string.cancel);
			builder.setPositiveButton(R.string.tryAgain_text);
		}

		DialogFragment message = builder.create();
		message.show(getChildFragmentManager(), "groupFailed");
	}
}
