/*
 * Renames a group conversation. The activity passes the conversation id from its intent into the
 * fragment arguments. The fragment loads the record in onCreate, shows its participants, and
 * enables the save button only for a non-blank title. Saving hands the record and the new title to
 * AccountManager.syncConversation and finishes with RESULT_OK, which GroupSelectionFragment's
 * onActivityResult acts on. Every finish slides the screen out from left to right.
 */
package com.prividor.android.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.SingleFragmentActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.StringUtils;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.UiUtils;

public class EditGroupActivity extends SingleFragmentActivity {
	public static Intent createIntent(Context context, ConversationInfo conversation) {
		// Carries the local id, which the fragment then looks up with getConversationRecordById.
		return new Intent(context, EditGroupActivity.class).putExtra("conversationId", conversation.getLocalId());
	}

	@Override
	protected Fragment ensureToolbar() {
		// A missing extra falls back to id 0, which then goes through the lookup in onCreate.
		return EditGroupFragment.newInstance(getIntent().getLongExtra("conversationId", 0));
	}

	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.slideLeftToRight(this);
	}

	/**
	 * Renames a conversation. The conversation is looked up in onCreate from the conversationId argument
	 * and is read again when the participants are shown.
	 */
	public static class EditGroupFragment extends BaseFragment {
		/**
		 * Tag for the warning log; it uses the activity's class name, not the fragment's.
		 */
		private static final String TAG = EditGroupActivity.class.getSimpleName();

		private ConversationInfo conversation;
		@BindView(R.id.edit_group_name) EditText _title;
		@BindView(R.id.add_members_btn) Button _button;
		private Unbinder unbinder;

		public static EditGroupFragment newInstance(long conversationId) {
			EditGroupFragment f = new EditGroupFragment();
			Bundle bundle = new Bundle();
			bundle.putLong("conversationId", conversationId);
			f.setArguments(bundle);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = inflater.inflate(R.layout.layout_edit_group, container, false);
			unbinder = ButterKnife.bind(this, result);
			_title.addTextChangedListener(new UiUtils.EmptyTextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A title made only of spaces counts as empty, so "  " keeps the button
					// disabled.
					boolean hasTitle = s != null && s.toString().trim().length() > 0;
					_button.setEnabled(hasTitle);
				}
			});

			_button.setText(R.string.edit_group_button_text);
			_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveTitle();
				}
			});

			TextView participants = result.findViewById(R.id.edit_group_participants);
			// onCreate runs before onCreateView, so the record is already loaded here. It is null
			// only when the lookup failed and finish was requested.
			if (conversation != null) {
				participants.setText(conversation.getParticipants());
			}
			return result;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			long conversationId = getArguments().getLong("conversationId", 0);
			conversation = getStore().getConversationRecordById(conversationId);
			if (conversation == null) {
				AppLogger.logWarning(TAG, "No conversation found for id: %s", conversationId);
				getActivity().finish();
			}
		}

		private void saveTitle() {
			// The raw text, not trimmed, is passed on: "  Team " is saved with its spaces, while
			// all-blank input returns early.
			String newTitle = _title.getText().toString();
			if (StringUtils.isBlank(newTitle)) {
				return;
			}

			AccountManager am = AccountManager.getInstance();
			am.syncConversation(conversation, newTitle);

			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Pairs with the bind in onCreateView; the view fields are null afterwards.
			unbinder.unbind();
		}
	}
}
