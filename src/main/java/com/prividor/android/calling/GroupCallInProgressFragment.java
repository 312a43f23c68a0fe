/*
 * Runs the in-call screen for a group conference call. It connects a CallSession to the
 * conversation's conference code, shows the group name, participant banner and a running duration,
 * and drives the mute and speakerphone toggles. The arguments carry the conversation, the session
 * and whether the screen was opened from the notification. CallListener forwards connect and
 * disconnect to onCallConnected and onCallDisconnected, which switch the audio mode, Bluetooth
 * headset, proximity wake lock and CallInProgressService. Conversation data is refreshed by
 * delayed syncs on a background executor, with results handed back to the main thread.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.bluetooth.BluetoothHeadsetMonitor;
import com.prividor.android.exceptions.PrividorException;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;

import java.util.concurrent.TimeUnit;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.ConversationSyncedEvent;
import app.prefs.ShowGroupCallConfirmationEvent;
import app.sessions.GroupCallDisconnectedEvent;
import app.model2.ConversationInfo;
import app.util.MessageDialogFragment;
import app.util.ProximityWakeLock;
import app.util.UiUtils;

import org.joda.time.DateTime;

public class GroupCallInProgressFragment extends BaseFragment implements MessageDialogFragment.PositiveListener {
  public static final String TAG = GroupCallInProgressFragment.class.getName();

  @BindView(R.id.textView_group_call_in_progress_group_name)
  TextView _groupName;
  @BindView(R.id.textView_group_call_in_progress_participants)
  TextView _participantsDescription;
  @BindView(R.id.textView_group_call_in_progress_duration)
  TextView _durationDescription;
  @BindView(R.id.imageView_disconnect)
  ImageButton _disconnectButton;
  @BindView(R.id.imageView_mute)
  ToggleButton _muteButton;
  @BindView(R.id.imageView_speakerphone)
  ToggleButton _speakerphoneButton;

  private Unbinder unbinder;

  private ConversationInfo conversationInfo;
  private boolean fromNotification;
  /**
   * Non-null while a duration update is posted on the main handler. startDurationTimer uses it to
   * start only one updater.
   */
  private Runnable durationUpdater;

  private CallSession voipPhone;

  /**
   * Static, so isInCall on any instance returns the last value any instance set.
   */
  private static boolean inCall = false;

  private ProximityWakeLock proximityManager;
  /**
   * Milliseconds since the epoch. It comes from the conversation's recorded call start, or from
   * the current time when none is recorded.
   */
  private long callStartTime;
  private AudioManager audioManager;
  private BluetoothHeadsetMonitor bluetoothHelper = new BluetoothHeadsetMonitor();;
  private Context appContext;
  private SensorEventListener proximityListener;


  private void startVoipCall() {
    // connect returning false is an immediate failure. Failures after that arrive through
    // CallListener.onConnectFailure, which shows the same dialog.
    boolean callStarted = voipPhone.connect(conversationInfo.getConferenceCallCode(), new CallListener(this));
    if(!callStarted) {
      showVoipError();
    }
  }

  private void showVoipError() {
    MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(getActivity());
    builder.setTitle(R.string.group_call_voip_error_message_title);
    builder.setMessage(R.string.group_call_voip_error_message_body);
    builder.setPositiveButton(R.string.ok);
    // The dialog can't be cancelled, so it closes through OK, which runs onPositiveClick and posts
    // ShowGroupCallConfirmationEvent.
    builder.setCancelable(false);
    MessageDialogFragment mdf = builder.build();
    mdf.show(getChildFragmentManager(), MessageDialogFragment.TAG);
  }

  private void updateHeader() {
    _groupName.setText(conversationInfo.getDisplayName());
    String description = conversationInfo.getCurrentCallBannerMessage();
    // With no banner on the conversation, the text is built from the current user's own display
    // name.
    if (description == null) {
      description = getString(R.string.group_call_voip_participants_description,
        getApp().requireAccountData().getCurrentContact().getDisplayName());
    }
    _participantsDescription.setText(description);
  }

  private void startDurationTimer() {
    // Returns unless the fragment is added and its view exists.
    if (!isAdded() || getView() == null) return;
    // Only one updater runs at a time. durationUpdater is set back to null in onDestroyView, so the
    // timer can start again with a new view.
    if (durationUpdater != null) return;

    callStartTime = conversationInfo.getCurrentCallStartedAt();

    // A 0 start means the conversation has no recorded start, so the timer counts from now.
    if (callStartTime == 0) {
      callStartTime = DateTime.now().getMillis();
    }

    durationUpdater = new Runnable() {
      @Override
      public void run() {
        _durationDescription.setText(formatDuration(callStartTime));
        // Reposts itself every second until onDestroyView() removes it.
        getApp().getMainHandler().postDelayed(this, 1000);
      }
    };
    getApp().getMainHandler().post(durationUpdater);
  }

  private void updateMuteButton() {
    _muteButton.setChecked(voipPhone.isMuted());
  }

  private void updateSpeakerphoneButton() {
    _speakerphoneButton.setChecked(audioManager.isSpeakerphoneOn());
  }

  private void startProximitySensor() {
    // The wake lock and listener are created once per instance. Listening itself is started and
    // stopped by onCallConnected and onCallDisconnected.
    if (proximityManager != null) return;
    proximityManager = new ProximityWakeLock();
    proximityListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        // A reading of 0 means an object is at the sensor, so the wake lock is acquired. Any other
        // reading releases it, but only if it is held.
        if (event.values[0] == 0) {
          proximityManager.acquireWakeLock();
        } else {
          if (proximityManager.isWakeLockHeld()) proximityManager.releaseWakeLock();
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    proximityManager.setListener(proximityListener);
  }

  @OnClick(R.id.textView_group_call_in_progress_back_button)
  public void onClickBackButton() {
    getActivity().onBackPressed();
  }

  @OnClick(R.id.imageView_disconnect)
  public void onClickDisconnect() {
    // The call's cleanup isn't done here. It runs when the SDK reports the disconnect through
    // CallListener.onDisconnected.
    voipPhone.disconnect();
    getActivity().onBackPressed();
  }

  // Creates the view and reads the fragment arguments.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_group_calling_call_in_progress, container, false);
    unbinder = ButterKnife.bind(this, view);

    // The application context is kept for the headset register and unregister calls in
    // onCallConnected and onCallDisconnected.
    appContext = getActivity().getApplicationContext();
    audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

    final Bundle arguments = getArguments();
    // Without arguments, conversationInfo and voipPhone stay null, and onResume dereferences both.
    if (arguments != null) {
      conversationInfo = arguments.getParcelable("com.prividor.android.calling.GroupCallInProgress.ARG_CONVERSATION_INFO");
      fromNotification = arguments.getBoolean("com.prividor.android.calling.GroupCallInProgress.ARG_GROUP_CALLING_NOTIFICATION");
      voipPhone = arguments.getParcelable("com.prividor.android.calling.GroupCallInProgress.ARG_VOIP_PHONE");
    }


    startProximitySensor();
    return view;
  }

  /**
   * Also registers the new instance with AccountManager as the group call fragment.
   */
  public static GroupCallInProgressFragment newInstance(ConversationInfo conversationInfo, boolean fromNotification, CallSession voipPhone) {
    GroupCallInProgressFragment result = new GroupCallInProgressFragment();
    Bundle args = new Bundle();
    args.putParcelable("com.prividor.android.calling.GroupCallInProgress.ARG_CONVERSATION_INFO", conversationInfo);
    args.putParcelable("com.prividor.android.calling.GroupCallInProgress.ARG_VOIP_PHONE", voipPhone);
    args.putBoolean("com.prividor.android.calling.GroupCallInProgress.ARG_GROUP_CALLING_NOTIFICATION", fromNotification);
    result.setArguments(args);
    AccountManager.getInstance().setGroupCallFragment(result);
    return result;
  }

  // View destroyed: stop the duration timer and release the bindings.
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getApp().getMainHandler().removeCallbacks(durationUpdater);
    durationUpdater = null;
    unbinder.unbind();
  }

  // Stopped: stop receiving events.
  @Override
  public void onPause() {
    super.onPause();
    // This pairs with the register in onResume, so events are only handled while the fragment is
    // resumed.
    getApp().getEventBus().unregister(this);
  }

  // Started: receive events, start the timer or the call and refresh the screen.
  @Override
  public void onResume() {
    super.onResume();
    getApp().getEventBus().register(this);

    // Case: opened from the notification with no recorded start. The duration is blanked and a
    // CONNECTED sync runs at once. Its main-thread step stores the refreshed conversation and
    // starts the timer from the start time it now carries.
    if (fromNotification && conversationInfo.getCurrentCallStartedAt() == 0) {
      _durationDescription.setText("");
      scheduleSync(Call.State.CONNECTED, conversationInfo.getLocalId(), 0);
    } else {
      startDurationTimer();
    }
    // A session that is already connected is left as is, so resuming doesn't place a second call.
    if (!voipPhone.isConnected()) {
      startVoipCall();
    }
    refreshUi();
  }

  @OnClick(R.id.imageView_mute)
  public void onClickMute() {
    // The session's mute flag is toggled. onCallConnected applies it to the call, and
    // onCallDisconnected resets it to false.
    voipPhone.setMuted(!voipPhone.isMuted());
    updateMuteButton();
  }

  @OnClick(R.id.imageView_speakerphone)
  public void onClickSpeakerphone() {
    // The speaker is switched on the system AudioManager, so it affects all audio until
    // onCallDisconnected turns it off.
    audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    updateSpeakerphoneButton();
  }

  public void onEventMainThread(ConversationSyncedEvent event) {
    // Only syncs for this conversation count. Unlike updateHeader, no fallback text is used when
    // the refreshed banner is null.
    if (event.getConversationId() == conversationInfo.getLocalId()) {
      conversationInfo = getApp().requireAccountData().getConversationRecordById(conversationInfo.getLocalId());
      _participantsDescription.setText(conversationInfo.getCurrentCallBannerMessage());
    }
  }

  @Override public void onPositiveClick(androidx.fragment.app.DialogFragment dialog) {
    getApp().getEventBus().post(new ShowGroupCallConfirmationEvent());
  }

  static class CallListener implements Call.Listener {
    /**
     * Cleared after the first disconnect, so later callbacks from the same Call don't reach the
     * fragment.
     */
    private GroupCallInProgressFragment fragment;

    CallListener(GroupCallInProgressFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onConnectFailure(Call call, CallException e) {
      Log.d(TAG, "Connection failure" + e.getErrorCode() + e.getMessage());
      // The isAdded check matters because showVoipError needs the activity and the child fragment
      // manager.
      if (fragment != null && fragment.isAdded()) fragment.showVoipError();
    }

    @Override
    public void onRinging(Call call) {
      Log.d(TAG, "Connection ringing" + call.getFrom() + call.getTo());
    }

    @Override
    public void onConnected(Call call) {
      Log.d(TAG, "Connection onConnected" + call.getFrom() + call.getTo());
      if (fragment != null) fragment.onCallConnected(call);
    }

    @Override
    public void onReconnecting(Call call, CallException e) {

    }

    @Override
    public void onReconnected(Call call) {

    }

    @Override
    public void onDisconnected(Call call, CallException e) {
      Log.d(TAG, "Connection disconnected" + call.getFrom() + call.getTo() + e);
      if (fragment != null) {
        fragment.onCallDisconnected(call);
        fragment = null;
      }
    }
  }

  private String formatDuration(long startStamp) {
    // Example: a start 3725000 ms ago gives 3725 s, so the hours format is used. The cutoff is
    // 3600, so 3599 s uses minutes and 3600 s uses hours.
    long elapsedSeconds = (int) ((DateTime.now().getMillis() - startStamp) / 1000L);
    if (elapsedSeconds < 3600) {
      return UiUtils.formatMinutesSeconds(elapsedSeconds);
    } else {
      return UiUtils.formatHoursMinutesSeconds(elapsedSeconds);
    }
  }

  void onCallDisconnected(Call call) {
    // Audio mode, speaker, headset and mute are all reset, so the device doesn't stay in call
    // routing after the call.
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(false);

    bluetoothHelper.disconnectHeadset(getApp().getContext());
    voipPhone.setMuted(false);

    // Both connect and disconnect sync after 2000 ms. With DISCONNECTED, the sync then posts a
    // GroupCallDisconnectedEvent.
    scheduleSync(call.getState(), conversationInfo.getLocalId(), 2000);
    inCall = false;
    // Id 2 is the notification CallInProgressService shows for group calls. The stop action then
    // ends the service itself.
    NotificationManagerCompat.from(getApp().getContext()).cancel(2);

    Intent intent = new Intent(getApp().getContext(), CallInProgressService.class);
    intent.setAction("com.prividor.android.calling.voip.action.stop_service");
    getApp().getContext().startService(intent);
    proximityManager.stopListening();
    bluetoothHelper.unregisterReceiver(appContext);
  }

  void onCallConnected(Call call) {

    // Applies a mute chosen before the call connected.
    call.mute(voipPhone.isMuted());

    // MODE_IN_COMMUNICATION routes audio as for a voice call until onCallDisconnected restores
    // MODE_NORMAL.
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    bluetoothHelper.connectHeadset(appContext, false);

    startDurationTimer();
    scheduleSync(call.getState(), conversationInfo.getLocalId(), 2000);
    // onCallStarted sets the static inCall flag and starts the foreground service carrying the
    // current conversationInfo.
    onCallStarted();
    proximityManager.startListening();
  }

  // Syncs the conversation after the given delay.
  private void scheduleSync(final Call.State state, final long conversationId, final long delayMs) {
    // Sync failures are logged, not rethrown, so a failed sync doesn't propagate out of the
    // executor task.
    getApp().getExecutor().schedule(new Runnable() {
      @Override
      public void run() {
        try {
          syncCallState(state, conversationId);
        } catch (PrividorException e) { AppLogger.logError(TAG, "Error synchronizing conversation", e); }
      }
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  protected void syncCallState(final Call.State state, long conversationId) throws PrividorException {
    // Runs on the executor thread, not the main thread. conversationInfo is replaced on the main thread.
    getApp().getSyncManager().scheduleDelayedSync(2);
    final ConversationInfo refreshed = getApp().requireAccountData().getConversationRecordById(conversationId);
    // Only a DISCONNECTED sync posts GroupCallDisconnectedEvent, with the conversation id boxed as
    // a Long.
    if (Call.State.DISCONNECTED == state) {
      getApp().getEventBus().post(new GroupCallDisconnectedEvent(Long.valueOf(conversationId)));
    }
    getApp().getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        conversationInfo = refreshed;
        // A CONNECTED result tries to start the timer. startDurationTimer returns early if one
        // already runs or the view is gone, so this mainly matters after the notification path
        // blanked the duration.
        if (Call.State.CONNECTED == state) {
          startDurationTimer();
        }
      }
    });
  }

  public boolean isInCall() {
    return inCall;
  }

  public void onCallStarted() {
    inCall = true;
    startCallService();
  }

  private void startCallService() {
    // With getContext() null, no service is started and no notification is shown.
    if (getContext() != null) {
      Intent intent = new Intent(getContext(), CallInProgressService.class);
      intent.setAction("com.prividor.android.calling.voip.action.start_service");
      intent.putExtra("IS_GROUP_CALL", true);
      // The service builds the group notification from this conversation, so the extra must be set
      // here.
      intent.putExtra("CONVERSATION_INFO", conversationInfo);
      getContext().startService(intent);
    }
  }

  private void refreshUi() {
    updateHeader();
    updateMuteButton();
    updateSpeakerphoneButton();
  }

}
