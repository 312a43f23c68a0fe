/*
 * Runs a dialog in two modes chosen by an intent extra: createIntent carries contact ids, a title
 * and a meeting group id for the normal mode, and createAfterPermissionIntent sets only the
 * after-permission flag. In normal mode, onCreate marks the modal viewed in the account store, the
 * OK button opens compose for those contacts, and the settings link ends the dialog with result
 * 311. In after-permission mode, the title is shown, the texts change, the settings link is hidden
 * and OK only dismisses.
 */
package com.prividor.android.meetings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.util.ActivityTransitions;

import com.prividor.android.R;
import com.prividor.android.activity.InviteDialogActivity;
import com.prividor.android.compose.ComposeActivity;

public class NextMeetingNueModalActivity extends InviteDialogActivity {
	public static final String EXTRA_SELECTED_CONTACT_IDS = "selectedContactIds";
	public static final String EXTRA_MEETING_GROUP_ID = "meetingGroupId";
	private static final String EXTRA_AFTER_PERMISSION_GRANTED = "com.prividor.android.meetings.NextMeetingNueModalActivity.EXTRA_AFTER_PERMISSION_GRANTED";

	private TextView titleView;
	private TextView subtitleView;
	private Button okButton;
	private LinearLayout settingsLinkContainer;

	/**
	 * Read from the intent in onCreate, then consulted by setupViews and by the OK handler.
	 */
	private boolean afterPermissionGranted;

	@Override
	protected void setupViews() {
		// All four views come from the dialog, not from an activity layout.
		titleView = dialog.findViewById(R.id.textView_next_meeting_nue_modal_title);
		subtitleView  = dialog.findViewById( R.id.textView_next_meeting_nue_modal_subtitle );
		okButton = dialog.findViewById( R.id.dialog_next_meeting_nue_ok_button );
		settingsLinkContainer = dialog.findViewById( R.id.next_meeting_nue_settings_link_container );

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				if (!afterPermissionGranted) {
					ComposeActivity.Builder builder = ComposeActivity.builder( NextMeetingNueModalActivity.this );
					builder.setContactIds( intent.getLongArrayExtra( NextMeetingNueModalActivity.EXTRA_SELECTED_CONTACT_IDS ) );
					// The "title" key is a literal that must match the one in createIntent; the
					// meeting group id falls back to 0 when it is absent.
					builder.setTitle( intent.getStringExtra( "title" ) );
					builder.setAllowsOneToOne( false );
					builder.setMeetingGroupId( intent.getLongExtra( NextMeetingNueModalActivity.EXTRA_MEETING_GROUP_ID, 0 ) );
					builder.setPopTransition( true );

					Intent composeIntent = builder.build();
					startActivity( composeIntent );
					ActivityTransitions.enterFromBottom( NextMeetingNueModalActivity.this );
				}

				// Dismissal runs in both modes; in after-permission mode it is the button's only
				// effect.
				dialog.dismiss();
			}
		});

		if (afterPermissionGranted) {
			titleView.setVisibility(View.VISIBLE);
			subtitleView.setText(R.string.next_meeting_nue_modal_after_permission_summary);
			okButton.setText(R.string.next_meeting_nue_modal_after_permission_button);
			settingsLinkContainer.setVisibility(View.GONE);
		} else {
			settingsLinkContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Result 311 is what the calling activity receives when the settings link is
					// chosen.
					NextMeetingNueModalActivity.this.setResult(311);
					NextMeetingNueModalActivity.this.dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Set before anything else runs, since setupViews chooses its mode from it.
		afterPermissionGranted = intent.getBooleanExtra(EXTRA_AFTER_PERMISSION_GRANTED, false);

		// mark nextMeetingNue viewed, if we're not doing afterPermission nextMeetingNue
		if (!afterPermissionGranted) {
			ConversationStore store = AccountManager.getInstance().requireAccountData();
			store.markNextMeetingNueViewed();
		}

		super.onCreate( savedInstanceState );
	}

	public static Intent createIntent(Context context, long[] contactIds, String title, long meetingGroupId) {
		Intent intent = new Intent( context, NextMeetingNueModalActivity.class );
		intent.putExtra( EXTRA_SELECTED_CONTACT_IDS, contactIds );
		intent.putExtra( "title", title );
		intent.putExtra( EXTRA_MEETING_GROUP_ID, meetingGroupId );
		return intent;
	}

	public static Intent createAfterPermissionIntent(Context context) {
		Intent intent = new Intent( context, NextMeetingNueModalActivity.class );
		intent.putExtra( EXTRA_AFTER_PERMISSION_GRANTED, true );
		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_next_meeting_nue;
	}
}
