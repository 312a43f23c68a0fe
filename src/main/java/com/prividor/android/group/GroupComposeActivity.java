/*
 * Starts the group composer screen and hands it an optional set of preselected contact ids through
 * the intent. The "popTransition" extra is set only by createIntentWithContacts, and on back it
 * decides whether the screen leaves to the right or to the bottom.
 */
package com.prividor.android.group;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class GroupComposeActivity extends SingleFragmentActivity {
	public static Intent createIntent(Context context) {
		return new Intent(context, GroupComposeActivity.class);
	}

	public static Intent createIntentWithContacts(Context context, long... contactIds) {
		Intent intent = GroupComposeActivity.createIntent(context);
		intent.putExtra("selectedContactIds", contactIds);
		intent.putExtra("popTransition", true);
		return intent;
	}

	@Override
	protected Fragment ensureToolbar() {
		// An intent from createIntent has no array extra, so null is passed to the fragment.
		return GroupComposeFragment.newInstance(getIntent().getLongArrayExtra("selectedContactIds"));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		boolean popTransition = getIntent().getBooleanExtra("popTransition", false);
		if (popTransition) {
			ActivityTransitions.exitToRight(this);
		} else {
			ActivityTransitions.exitToBottom(this);
		}
	}
}
