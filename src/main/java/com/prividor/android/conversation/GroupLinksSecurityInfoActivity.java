/*
 * Shows the bundled group-links security page through HtmlAssetActivity, passing a back-transition
 * value as an intent extra.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;

import com.prividor.android.activity.HtmlAssetActivity;

public class GroupLinksSecurityInfoActivity extends HtmlAssetActivity {

	public static Intent createIntent(Context context, int backTransition) {
		Intent intent = new Intent(context, GroupLinksSecurityInfoActivity.class);
		intent.putExtra("backTransition", backTransition);
		return intent;
	}

	@Override protected String getAssetUrl() {
		return "file:///android_asset/group-links-security.html";
	}
}
