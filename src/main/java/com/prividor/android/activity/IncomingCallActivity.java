/*
 * Runs a full-screen incoming-call screen that can appear over the lock screen, built through
 * createIntent with the caller's conversation, contact and phone number. On the first resume that
 * finds no ringtone player, it reads those extras, starts ringing and vibrating, shows the
 * caller's name and avatar, and starts the animated call-state text. The completion listener and
 * the silent handler loop share ringCount to count ring cycles. Once the count passes the limit
 * while no reply dialog is attached, the call is handed to PhoneCallNotificationService and the
 * screen closes. Declining, going back, choosing a canned reply, or a SessionTag event on the
 * event bus also closes it.
 */
package com.prividor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.sessions.SessionTag;
import app.util.AvatarBinder;

import com.prividor.android.R;
import com.prividor.android.notifications.PhoneCallNotificationService;
import com.prividor.android.widget.EllipsisTextView;

import java.io.IOException;

public class IncomingCallActivity extends ToolbarActivity {

  private static final String TAG = IncomingCallActivity.class.getSimpleName();

  /**
   * These keys must match between createIntent and readIntentExtras.
   */
  private static final String CALLER_CONVERSATION_INFO_EXTRA = "caller_conversation_info_extra";
  private static final String CALLER_CONTACT_INFO_EXTRA = "caller_contact_info_extra";
  private static final String CALLER_PHONE_NUMBER_EXTRA = "caller_phone_number_extra";

  /**
   * One ring cycle lasts this long: it sets both the vibration length and the handler delay used
   * after the ringtone is silenced.
   */
  private static final long RINGTONE_DURATION_MILLIS = 2000L;
  /**
   * isRingLimitReached compares with a strict greater-than, so hand-off happens only once
   * ringCount reaches 5.
   */
  private static final int RINGTONE_LOOP_COUNT = 4;

  @BindView(R.id.call_state_text) EllipsisTextView _textViewIncomingCall;
  @BindView(R.id.participant_name_text) TextView _textViewCallerNamer;
  @BindView(R.id.avatar_text) TextView _textViewAvatar;
  @BindView(R.id.avatar_image) ImageView _imageViewAvatar;
  private Unbinder unbinder;

  /**
   * Kept so isRingLimitReached can tell whether the reply picker is attached.
   */
  private MessageOptionsDialog messageOptionsDialog;
  private ConversationInfo callerConversation;
  private Contact callerContact;
  private String callerPhoneNumber;
  /**
   * Stays null until startRingtone creates it; onResume treats null as "not started yet".
   */
  private MediaPlayer ringtonePlayer;
  private Vibrator vibrator;
  /**
   * Counts finished ring cycles, audible or silent; startRingtone resets it to 0.
   */
  private int ringCount;
  /**
   * The no-argument Handler posts to the Looper of the thread that creates the activity; onDestroy
   * clears every pending callback.
   */
  private final Handler handler = new Handler();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Show over the lock screen and keep the screen on
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    setContentView(R.layout.activity_incoming_call);

    // Bind views
    unbinder = ButterKnife.bind(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // The bus can call onEventMainThread only between this call and the unregister in onPause.
    AccountManager.getInstance().getEventBus().register(this);
    // Reading extras again would start a second player, so this runs only until a player exists.
    if (ringtonePlayer == null) {
      readIntentExtras();
    }
  }

  @Override protected void onPause() {
    AccountManager.getInstance().getEventBus().unregister(this);
    super.onPause();
  }

  public void showMessageOptions() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Reuses a dialog already held by the fragment manager; arguments are set only on a new
    // instance.
    messageOptionsDialog = (MessageOptionsDialog) fragmentManager.findFragmentByTag(MessageOptionsDialog.TAG);
    if (null == messageOptionsDialog) {
      messageOptionsDialog = new MessageOptionsDialog();
      Bundle args = new Bundle();
      // The key must match the one read in MessageOptionsDialog.onCreateDialog.
      args.putParcelable("conversation_info_extra", callerConversation);
      messageOptionsDialog.setArguments(args);
    }
    messageOptionsDialog.show(fragmentManager, MessageOptionsDialog.TAG);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      event.startTracking();
      // Volume-down silences sound and vibration but keeps counting on the handler loop, so
      // hand-off still happens. After stop() isPlaying is false, so later presses fall through and
      // return false.
      if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
        vibrator.cancel();
        ringtonePlayer.stop();
        scheduleRingLoop();
        return true;
      }
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onDestroy() {
    // Removes pending ring-loop callbacks so they cannot open the notification or finish after
    // destruction.
    handler.removeCallbacksAndMessages(null);
    if (vibrator != null) {
      vibrator.cancel();
    }
    if (ringtonePlayer != null) {
      ringtonePlayer.stop();
      ringtonePlayer.release();
    }
    super.onDestroy();

    // Unbinding nulls the view fields, which is why the call-state runnables check for null.
    unbinder.unbind();
  }

  public static Intent createIntent(
      Context context,
      ConversationInfo conversationInfo,
      Contact contact,
      String phoneNumber) {
    Intent intent = new Intent(context, IncomingCallActivity.class);
    intent.putExtra(CALLER_CONVERSATION_INFO_EXTRA, conversationInfo);
    intent.putExtra(CALLER_CONTACT_INFO_EXTRA, contact);
    intent.putExtra(CALLER_PHONE_NUMBER_EXTRA, phoneNumber);
    // NEW_TASK lets a non-activity context start this screen; EXCLUDE_FROM_RECENTS keeps it out of
    // the recent-apps list.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    return intent;
  }

  /**
   * Starts the call with the caller's details, then closes this screen.
   *
   * @param sessionTag The session tag, ignored.
   */
  public void onEventMainThread(SessionTag sessionTag) {
    AccountManager.getInstance().getCallRouter().placeGroupCall(
        this, null, callerConversation, callerContact, callerPhoneNumber);
    finish();
  }

  @OnClick({R.id.imageView_send_message, R.id.textView_send_message})
  public void onClickMessageCaller() {
    showMessageOptions();
  }

  /**
   * Back closes the screen without handing the call to the notification service.
   */
  @Override public void onBackPressed() {
    finish();
  }

  @OnClick(R.id.button_decline_incoming)
  public void onClickDeclineCall() {
    finish();
  }

  @OnClick(R.id.imageButton_voip_call_back)
  public void onBackButtonClick() {
    onBackPressed();
  }

  private void updateCallerDisplay() {
    // callerContact is non-null here because readIntentExtras returns before this call when it is
    // missing.
    _textViewCallerNamer.setText(callerContact.getDisplayName());
    AvatarBinder.bindAvatar(_textViewAvatar, _imageViewAvatar, callerContact);
  }

  private boolean isMessageOptionsShowing() {
    return
        (null != messageOptionsDialog) &&
            messageOptionsDialog.isAdded();
  }

  private void startRingtone() {
    // In the background no player is created and ringtonePlayer stays null, so the next onResume
    // reads the extras and tries again.
    if (AccountManager.isAppBackground()) return;

    ringCount = 0;
    AssetFileDescriptor ringToneResource = null;
    try {
      ringtonePlayer = new MediaPlayer();
      ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
      // Traced with a limit of 4: completions 1 to 4 restart play, and completion 5 makes the
      // count 5, which is over 4, so the call is handed off after five plays. While the reply
      // dialog is attached, play keeps restarting.
      ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mediaPlayer) {
          vibrator.cancel();
          ringCount++;
          if (isRingLimitReached()) {
            openCallNotification();
          } else {
            vibrator.vibrate(RINGTONE_DURATION_MILLIS);
            mediaPlayer.start();
          }
        }
      });

      // The raw resource is read through a descriptor with an offset and length inside the package
      // file.
      ringToneResource = getResources().openRawResourceFd(R.raw.voice_video_call_ringtone);
      if (null != ringToneResource) {
        ringtonePlayer.setDataSource(
            ringToneResource.getFileDescriptor(),
            ringToneResource.getStartOffset(),
            ringToneResource.getLength());
        ringtonePlayer.prepare();
        // The vibrator is fetched only after prepare succeeds; the completion listener and
        // onKeyDown use it only once the player is playing.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(RINGTONE_DURATION_MILLIS);
        ringtonePlayer.start();
      }
    } catch (IOException ioe) {
      AppLogger.logDebug(TAG, "Exception opening audio for media player", ioe);
    } finally {
      // Closed whether or not preparing the player succeeded.
      if (null != ringToneResource) {
        try {
          ringToneResource.close();
        } catch (IOException ioe) {
          AppLogger.logDebug(TAG, "Exception closing resource for media player.", ioe);
        }
      }
    }
  }

  private void openCallNotification() {
    // Hands the call off with the conversation's remote id and the number, then closes this
    // screen.
    startService(PhoneCallNotificationService.createIntent(
        this,
        callerConversation.getRemoteId(),
        callerPhoneNumber));
    finish();
  }

  /**
   * Stands in for the completion listener after silencing: every 2000 ms it adds a cycle and
   * applies the same limit. Example: silenced during the third play (count 2), it fires at counts
   * 3, 4 and 5 and hands off about six seconds later.
   */
  private void scheduleRingLoop() {
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        ++ringCount;
        if (isRingLimitReached()) {
          openCallNotification();
        } else {
          scheduleRingLoop();
        }
      }
    }, RINGTONE_DURATION_MILLIS);
  }

  /**
   * Each missing extra closes the screen before any ringing or display, so later methods can rely
   * on all three fields being non-null.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();

    // Check for conversation info
    callerConversation = intent.getParcelableExtra(CALLER_CONVERSATION_INFO_EXTRA);
    if (null == callerConversation) {
      finish();
      return;
    }

    callerContact = intent.getParcelableExtra(CALLER_CONTACT_INFO_EXTRA);
    if (null == callerContact) {
      finish();
      return;
    }

    // Check for the phone number
    callerPhoneNumber = intent.getStringExtra(CALLER_PHONE_NUMBER_EXTRA);
    if (null == callerPhoneNumber) {
      finish();
      return;
    }

    startRingtone();

    updateCallerDisplay();

    // Starts the four-step text cycle at step 0.
    showCallStateText(0);
  }

  private boolean isRingLimitReached() {
    // The limit is held back while the reply picker is attached, so the user can finish choosing.
    return ringCount > RINGTONE_LOOP_COUNT &&
        !isMessageOptionsShowing();
  }

  // --- Inner Classes ---

  private static class CallerOptionListener implements DialogInterface.OnClickListener {

    private final ConversationInfo conversation;
    /**
     * Must be the same array passed to setItems, so that index which selects the tapped text.
     */
    private final String[] options;
    private final Activity activity;

    public CallerOptionListener(
        ConversationInfo conversation,
        String[] options,
        Activity activity) {
      this.conversation = conversation;
      this.options = options;
      this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
      String messageText = options[which];
      if (null != messageText) {
        AccountManager.getInstance().sendTextMessage(conversation, messageText);
      }

      // Finishes the host activity whether or not a message was sent; onDestroy then stops
      // ringing.
      activity.finish();
    }
  }

  public static class MessageOptionsDialog extends DialogFragment {

    public static final String TAG = MessageOptionsDialog.class.getSimpleName();

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

      // The same array is given to both the builder and the listener so that indexes match.
      String[] items = AccountManager.getInstance().getContext().getResources().getStringArray(
          R.array.incoming_call_message_options);

      // Expects the arguments that showMessageOptions sets.
      ConversationInfo conversationInfo = getArguments().getParcelable(
          "conversation_info_extra");

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.send);
      builder.setItems(items, new CallerOptionListener(conversationInfo, items, getActivity()));

      AlertDialog dialog = builder.create();
      // Touching outside dismisses without sending; the dialog is then no longer added, so the
      // ring limit applies again.
      dialog.setCanceledOnTouchOutside(true);

      return dialog;
    }
  }

  /**
   * Steps through four texts in a loop 0→1→2→3→0, one every 300 ms: each runnable sets its text
   * and posts the next step. The chain stops once unbinding nulls the view, and a state outside 0
   * to 3 posts nothing.
   */
  private void showCallStateText(final int state) {
    switch(state) {
      case 0:
        // After a delay
        _textViewIncomingCall.postDelayed(new Runnable() {
          @Override
       public void run() {
            if (_textViewIncomingCall != null) {
              _textViewIncomingCall.setText(getString(R.string.incomingCallScreen_incoming_call0));
              showCallStateText(1);
            }
                }
                  }, 300);
        break;

      case 1:
        // After a delay
        _textViewIncomingCall.postDelayed(new Runnable() {
          @Override
         public void run() {
            if (_textViewIncomingCall != null) {
              _textViewIncomingCall.setText(getString(R.string.incomingCallScreen_incoming_call1));
              showCallStateText(2);
            }
                }
                  }, 300);
        break;

      case 2:
        // After a delay
        _textViewIncomingCall.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (_textViewIncomingCall != null) {
              _textViewIncomingCall.setText(getString(R.string.incomingCallScreen_incoming_call2));
              showCallStateText(3);
            }
          }
        }, 300);
        break;

      case 3:
        // After a delay
        _textViewIncomingCall.postDelayed(new Runnable() {
          @Override
       public void run() {
            if (_textViewIncomingCall != null) {
              _textViewIncomingCall.setText(getString(R.string.incomingCallScreen_incoming_call3));
              showCallStateText(0);
            }
                }
                  }, 300);
        break;
    }
  }
}
