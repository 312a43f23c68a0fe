/*
 * Hosts the group-call flow as three screens in one container, switched by showStep: state 0 is
 * the confirmation screen, 1 is phone-number selection and 2 is the call in progress. Screens ask
 * for a change by posting events on the account event bus, which this activity hears only while
 * resumed; each handler calls showStep with a direction that picks the slide animation. The
 * current state is saved across recreation, but a connected call always reopens on the in-progress
 * screen. A Bluetooth headset monitor listens from onCreate until onDestroy.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.bluetooth.BluetoothHeadsetMonitor;

import app.core.AccountManager;
import app.prefs.ShowGroupCallConfirmationEvent;
import app.prefs.ShowGroupCallPhoneSelectionEvent;
import app.prefs.GroupVoipCallStartedEvent;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.MessageDialogFragment;

public class GroupCallingActivity extends ToolbarActivity {
    private static final String EXTRA_CONVERSATION_INFO = "com.prividor.android.calling.GroupCallingActivity.EXTRA_CONVERSATION_INFO";
    private static final String EXTRA_GROUP_CALLING_NOTIFICATION = "com.prividor.android.calling.GroupCallingActivity.EXTRA_GROUP_CALLING_NOTIFICATION";
    /**
     * Bundle key for callState, read back in resolveInitialState.
     */
    private static final String EXTRA_GROUP_CALLING_STATE = "com.prividor.android.calling.GroupCallingActivity.EXTRA_GROUP_CALLING_STATE";
    private BluetoothHeadsetMonitor bluetoothRouter = new BluetoothHeadsetMonitor();
    /**
     * Current screen: 0 confirmation, 1 phone selection, 2 call in progress. Written only by
     * showStep.
     */
    private int callState;
    private ConversationInfo conversationInfo;
    /**
     * Read from the intent in onCreate and passed to the in-progress fragment when that fragment
     * is first created.
     */
    private boolean fromNotification;

    public static Intent createIntent(Context ctx, ConversationInfo conversationInfo) {
        return new Intent(ctx, GroupCallingActivity.class).putExtra(EXTRA_CONVERSATION_INFO, conversationInfo);
    }

    /**
     * The flag is false when the activity is started through createIntent alone, because onCreate
     * reads it with false as the default.
     */
    public static Intent createNotificationIntent(Context ctx, ConversationInfo conversationInfo, boolean fromNotification) {
        Intent intent = createIntent(ctx, conversationInfo);
        intent.putExtra(EXTRA_GROUP_CALLING_NOTIFICATION, fromNotification);
        return intent;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit uses a left-to-right slide instead of the default
        // transition.
        ActivityTransitions.slideLeftToRight(this);
    }

    @Override
    public void onBackPressed() {
        // From phone selection, Back returns to confirmation with direction 1, the reverse slide,
        // instead of leaving the activity.
        if (this.callState == 1) {
            showStep(0, 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_fragment);
        Intent intent = getIntent();
        this.conversationInfo = intent.getParcelableExtra(EXTRA_CONVERSATION_INFO);
        this.fromNotification = intent.getBooleanExtra(EXTRA_GROUP_CALLING_NOTIFICATION, false);
        // Direction 0 gives the first screen the forward slide.
        showStep(resolveInitialState(savedInstanceState), 0);
        // Uses the application context, matching the unregister call in onDestroy.
        this.bluetoothRouter.listen(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        this.bluetoothRouter.unregisterReceiver(getApplicationContext());
        super.onDestroy();
    }

    public void onEventMainThread(ShowGroupCallConfirmationEvent event) {
        showStep(0, 1);
    }

    @Override
    protected void onPause() {
        // Because of this, events posted while the activity is paused are not delivered to any of
        // the onEventMainThread handlers.
        AccountManager.getInstance().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccountManager.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_GROUP_CALLING_STATE, this.callState);
    }

    public void onEventMainThread(ShowGroupCallPhoneSelectionEvent event) {
        showStep(1, 0);
    }

    public void onEventMainThread(GroupVoipCallStartedEvent event) {
        // Without the record permission the in-progress screen is not shown. A dialog that cannot
        // be cancelled explains why, and the current screen stays.
        if (AccountManager.getInstance().getCallManager().hasRecordPermission()) {
            showStep(2, 0);
            return;
        }
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(this);
        builder.setTitle(R.string.group_call_voip_error_message_title);
        builder.setMessage(R.string.group_call_voip_error_message_body);
        builder.setPositiveButton(R.string.ok);
        builder.setCancelable(false);
        builder.build().show(getSupportFragmentManager(), MessageDialogFragment.TAG);
    }

    private int resolveInitialState(Bundle savedInstanceState) {
        // A live call takes precedence over any saved state, so reopening the activity during a
        // call lands on screen 2.
        if (AccountManager.getInstance().getCallManager().isConnected()) {
            return 2;
        }
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, which falls back to the confirmation
            // screen.
            return savedInstanceState.getInt(EXTRA_GROUP_CALLING_STATE);
        }
        return 0;
    }

    private void showStep(int state, int direction) {
        Fragment existing;
        Fragment fragment;
        String tag = null;
        // callState is updated before the transaction, so onBackPressed and onSaveInstanceState
        // see the new screen.
        this.callState = state;
        switch (state) {
            case 0:
                // An existing fragment with this tag is reused so its state survives; a new one is
                // built only when none is found.
                existing = getSupportFragmentManager().findFragmentByTag(GroupCallingConfirmationFragment.TAG);
                if (existing == null) {
                    fragment = GroupCallingConfirmationFragment.newInstance(this.conversationInfo);
                } else {
                    fragment = existing;
                }
                tag = GroupCallingConfirmationFragment.TAG;
                break;
            case 1:
                existing = getSupportFragmentManager().findFragmentByTag(GroupCallingPhoneSelectionFragment.TAG);
                if (existing == null) {
                    fragment = new GroupCallingPhoneSelectionFragment();
                } else {
                    fragment = existing;
                }
                tag = GroupCallingPhoneSelectionFragment.TAG;
                break;
            case 2:
                existing = getSupportFragmentManager().findFragmentByTag(GroupCallInProgressFragment.TAG);
                if (existing == null) {
                    TwilioCallSession callManager = AccountManager.getInstance().getCallManager();
                    fragment = GroupCallInProgressFragment.newInstance(this.conversationInfo, this.fromNotification, callManager);
                } else {
                    fragment = existing;
                }
                tag = GroupCallInProgressFragment.TAG;
                break;
            default:
                fragment = null;
                break;
        }
        replaceFragment(fragment, direction, tag);
    }

    private void replaceFragment(Fragment newFrag, int dir, String tag) {
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        // Direction 0 slides the new screen in from the right (forward); any other value slides it
        // in from the left (back).
        if (dir == 0) {
            txn.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            txn.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        txn.replace(R.id.fragmentContainer, newFrag, tag);
        txn.commit();
    }
}
