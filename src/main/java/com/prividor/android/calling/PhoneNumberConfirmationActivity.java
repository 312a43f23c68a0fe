/*
 * Shows a yes/no dialog about the number passed in the intent, with no layout of its own. A yes or
 * no is reported to the account manager, then the activity closes.
 */
package com.prividor.android.calling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prividor.android.R;

import app.core.AccountManager;

/**
 * Asks whether the account's phone number is still the user's, and tells the server the answer.
 */
public class PhoneNumberConfirmationActivity extends AppCompatActivity {
	private static final String EXTRA_PHONE_NUMBER = "phoneNumber";

	public static Intent createIntent(Activity activity, String phoneNumber) {
		return new Intent(activity, PhoneNumberConfirmationActivity.class).putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is the whole screen. Cancelling it with back or an outside tap finishes
		// without reporting anything; a missing extra fills the message with null.
		new AlertDialog.Builder(this)
				.setTitle(R.string.phone_number_confirmation_title)
				.setMessage(getString(R.string.phone_number_confirmation_message, getIntent().getStringExtra(EXTRA_PHONE_NUMBER)))
				.setPositiveButton(R.string.phone_number_confirmation_yes, (dialog, which) -> confirm(true))
				.setNegativeButton(R.string.phone_number_confirmation_no, (dialog, which) -> confirm(false))
				.setOnCancelListener(dialog -> finish())
				.show();
	}

	private void confirm(boolean confirmed) {
		// Only the two buttons reach here, so only an explicit answer is sent.
		AccountManager.getInstance().confirmPhoneNumber(confirmed);
		finish();
	}
}
