/*
 * Displays push-notification status: whether the tracker reports itself available, a shortened
 * push token, and a switch for tracking push messages. The activity hosts a single
 * FcmStatusFragment, which looks up its views in onCreateView and refreshes them on each resume.
 * Tapping register disables the button and runs a RegisterPushTask on the app executor. While
 * resumed, the fragment is registered on the event bus, and the PushRegistrationFinishedEvent that
 * follows refreshes the status and re-enables the button. The registration ends in onPause, so
 * events reach the fragment only between resume and pause.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.SingleFragmentActivity;

import app.core.AccountManager;
import app.event.PushRegistrationFinishedEvent;
import app.tasks.RegisterPushTask;
import app.util.ActivityTransitions;

public class FCMStatusActivity extends SingleFragmentActivity
{

    public static Intent newIntent(Context context)
    {
        return new Intent(context, FCMStatusActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new FcmStatusFragment();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static final class FcmStatusFragment extends BaseFragment
    {

        /**
         * These views are looked up in onCreateView and used by the refresh and listener code
         * after that point.
         */
        private Button    registerButton;
        private TextView  statusText;
        private TextView  pushTokenText;
        private Switch    analyticsSwitch;

        @Override public void onPause()
        {
            // This is paired with the register(this) call in onResume. Making it before super.onPause()
            // brackets exactly the resumed period.
            getApp().getEventBus().unregister(this);
            super.onPause();
        }

        @Override public void onResume()
        {
            super.onResume();
            // The fragment is handed to the event bus before the first refresh, so a PushRegistrationFinishedEvent posted
            // right after resume still reaches onEventMainThread.
            getApp().getEventBus().register(this);
            refreshStatus();
        }

        /**
         * Each PushRegistrationFinishedEvent refreshes the screen and re-enables the register button that onClick
         * disabled.
         */
        public void onEventMainThread(PushRegistrationFinishedEvent event)
        {
            refreshStatusAsync();
        }

        /**
         * View.post puts the refresh on the UI thread's message queue, so it runs after the
         * current event delivery returns and touches the views only from that thread.
         */
        private void refreshStatusAsync()
        {
            statusText.post(new Runnable()
            {
                @Override public void run()
                {
                    refreshStatus();
                    registerButton.setEnabled(true);
                }
            });
        }

        private void showAvailability()
        {
            boolean available = AccountManager.getInstance().getTracker().isAvailable(getContextOrApp());
            statusText.setText(available ? "Available" : "Unavailable");
        }

        private void showPushToken()
        {
            String pushToken = AccountManager.getInstance().getPushToken();
            // Only the first six characters of the token are shown, followed by "..."; with no
            // token the text reads "None".
            String text = (pushToken != null) ? pushToken.substring(0, 6) + "..." : "None";
            pushTokenText.setText(text);
        }

        private void refreshStatus()
        {
            showAvailability();
            showPushToken();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View fragmentView = inflater.inflate(R.layout.fragment_fcm_status, container, false);

            bindStatusViews(fragmentView);
            bindRegisterButton(fragmentView);
            bindAnalyticsSwitch(fragmentView);

            return fragmentView;
        }

        private void bindAnalyticsSwitch(View fragmentView)
        {
            analyticsSwitch = fragmentView.findViewById(R.id.analytics_switch);
            // The stored state is applied before the listener is attached, so setting the initial
            // position does not write the setting back.
            analyticsSwitch.setChecked(isAnalyticsEnabled());
            analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    setAnalyticsEnabled(isChecked);
                }
            });
        }

        /**
         * The switch shows shouldTrackPushes from the account data, and setAnalyticsEnabled writes
         * changes back through setTrackFcmMessages.
         */
        private boolean isAnalyticsEnabled()
        {
            return getApp().requireAccountData().shouldTrackPushes();
        }

        private void setAnalyticsEnabled(boolean isChecked)
        {
            getApp().requireAccountData().setTrackFcmMessages(isChecked);
        }

        private void bindStatusViews(View fragmentView)
        {
            statusText = fragmentView.findViewById(R.id.fcm_statusText);
            pushTokenText = fragmentView.findViewById(R.id.fcm_pushToken);
        }

        private void bindRegisterButton(View fragmentView)
        {
            registerButton = fragmentView.findViewById(R.id.fcm_registerButton);

            registerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    // The button stays disabled until a PushRegistrationFinishedEvent arrives, which keeps repeated
                    // taps from queueing more RegisterPushTask runs.
                    view.setEnabled(false);
                    getApp().getExecutor().execute(new RegisterPushTask());
                }
            });
        }
    }
}
