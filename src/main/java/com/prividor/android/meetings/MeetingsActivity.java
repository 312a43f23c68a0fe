/*
 * Shows a MeetingsFragment as its single fragment, which ensureToolbar returns, and plays the
 * exit-to-right transition after the default back handling; createIntent builds the explicit
 * intent that opens it.
 */
package com.prividor.android.meetings;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.util.ActivityTransitions;

import com.prividor.android.activity.SingleFragmentActivity;

public class MeetingsActivity extends SingleFragmentActivity {
	public static Intent createIntent(Context context) {
		return new Intent( context, MeetingsActivity.class );
	}

	@Override
	protected Fragment ensureToolbar() {
		return new MeetingsFragment();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		ActivityTransitions.exitToRight(this);
	}
}
