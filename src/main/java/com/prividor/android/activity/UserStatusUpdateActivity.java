/*
 * Fills the emoji and text fields from the current contact's active status, lets the user choose a
 * clear time in a separate activity, and sends the new status through the status client. The
 * chosen frame and custom date stay in fields from the picker's result until the save. A
 * successful save records the status in the local account data before finishing; a false result or
 * an error shows a toast and keeps the screen open.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prividor.android.R;
import com.prividor.android.api.Status;
import com.prividor.android.profile.TalkerStatusClient;

import app.core.AccountManager;
import app.core.util.StringUtils;
import app.model2.Contact;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Sets the user's status: an emoji, a text and when it clears, picked in
 * {@link ClearTimeSelectionActivity}. Finishes with RESULT_OK once the server has taken it.
 */
public class UserStatusUpdateActivity extends ToolbarActivity {
    /**
     * Request code that onActivityResult checks to recognise the clear-time picker's answer.
     */
    private static final int REQUEST_CLEAR_TIME = 1;

    /**
     * Holds the save request so onDestroy can unsubscribe it, and a late reply then can't act on a
     * destroyed activity.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private EditText emojiView;
    private EditText textView;
    private TextView clearTimeView;
    private ClearTimeSelectionActivity.ClearTimeFrame clearTimeFrame = ClearTimeSelectionActivity.ClearTimeFrame.DONT_CLEAR;
    /**
     * Null until the picker returns a custom date. It is passed back to the picker each time it
     * opens.
     */
    private String customClearDate;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserStatusUpdateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no views are looked up when the user is sent to
        // sign-in.
        if (redirectToLoginIfNeeded()) {
            return;
        }
        setContentView(R.layout.activity_user_status_update);
        setToolbarTitleRes(R.string.change_status);
        emojiView = findViewById(R.id.user_status_emoji);
        textView = findViewById(R.id.user_status_text);
        clearTimeView = findViewById(R.id.user_status_clear_time);
        Contact user = AccountManager.getInstance().requireAccountData().getCurrentContact();
        Status status = user == null ? null : user.getActiveStatus();
        // With no current contact or no active status, both fields stay empty.
        if (status != null) {
            emojiView.setText(status.getEmoji());
            textView.setText(status.getText());
        }
        showClearTime();
        clearTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString("com.prividor.extra.CUSTOM_CLEAR_DATE_EXTRA", customClearDate);
                startActivityForResult(ClearTimeSelectionActivity.createIntentWithExtras(UserStatusUpdateActivity.this, extras),
                        REQUEST_CLEAR_TIME);
            }
        });
        findViewById(R.id.user_status_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStatus();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled picker or a missing result keeps the earlier choice.
        if (requestCode == REQUEST_CLEAR_TIME && resultCode == RESULT_OK && data != null) {
            clearTimeFrame = (ClearTimeSelectionActivity.ClearTimeFrame) data.getSerializableExtra("com.prividor.extra.CLEAR_TIME_FRAME_EXTRA");
            customClearDate = data.getStringExtra("com.prividor.extra.CUSTOM_CLEAR_DATE_EXTRA");
            showClearTime();
        }
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }

    private void showClearTime() {
        clearTimeView.setText(getString(R.string.user_status_clear_after, getString(clearTimeFrame.getLabelResId())));
    }

    /**
     * The clear time is worked out when the status is saved, so a relative choice counts from now.
     */
    private void saveStatus() {
        // A custom frame uses the date the picker returned; any other frame computes its timestamp
        // from the frame itself.
        String until = clearTimeFrame == ClearTimeSelectionActivity.ClearTimeFrame.CUSTOM
                ? customClearDate : clearTimeFrame.getClearTimestamp();
        // Both fields are trimmed first, so a field holding only spaces counts the same as an
        // empty one.
        final Status status = new Status(StringUtils.emptyToNull(emojiView.getText().toString().trim()),
                StringUtils.emptyToNull(textView.getText().toString().trim()), until);
        // The request runs on the io scheduler, and its result comes back on the main thread,
        // where setResult, finish and the toast must run.
        subscriptions.add(new TalkerStatusClient().setStatus(status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean successful) {
                        if (successful) {
                            // The local copy is updated before finishing, so screens shown
                            // afterwards see the new status.
                            AccountManager.getInstance().requireAccountData().updateConversationStatus(status);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showError();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showError();
                    }
                }));
    }

    private void showError() {
        Toast.makeText(this, R.string.user_status_error, Toast.LENGTH_LONG).show();
    }
}
