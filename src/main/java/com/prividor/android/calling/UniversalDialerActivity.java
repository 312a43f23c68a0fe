package com.prividor.android.calling;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

/**
 * Hosts the dialer that picks whom to call: by phone from the audio intent, over video from the
 * video intent.
 */
public class UniversalDialerActivity extends SingleFragmentActivity {
	private static final String EXTRA_VIDEO = "videoCall";

	public static Intent createAudioIntent(Context context) {
		return new Intent(context, UniversalDialerActivity.class);
	}

	public static Intent createVideoIntent(Context context) {
		return createAudioIntent(context).putExtra(EXTRA_VIDEO, true);
	}

	@Override
	protected Fragment ensureToolbar() {
		return getIntent().getBooleanExtra(EXTRA_VIDEO, false) ? new VideoCallDialerFragment() : new CallDialerFragment();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ActivityTransitions.exitToBottom(this);
	}
}
