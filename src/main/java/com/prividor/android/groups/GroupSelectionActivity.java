/*
 * Hosts GroupSelectionFragment with an empty argument bundle and slides out from left to right on
 * every finish, including after the fragment sets its result.
 */
package com.prividor.android.groups;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class GroupSelectionActivity extends SingleFragmentActivity {
	@Override
	protected Fragment ensureToolbar() {
		Fragment result = new GroupSelectionFragment();
		result.setArguments(new Bundle());
		return result;
	}

	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.slideLeftToRight(this);
	}
}
