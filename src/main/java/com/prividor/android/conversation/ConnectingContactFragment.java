/*
 * Shows a connecting screen while a phone call to a contact is set up, then closes its activity.
 * onResume cancels any pending notification, starts the cycling loading text and checks the call
 * permission. With permission it plays the ringtone and either queues a delayed START_CALL for a
 * known number, or asks the API for a session and waits for a SessionResult on the app event bus.
 * CallHandler handles START_CALL by dialing through the call router, and a successful dial queues
 * CLOSE_CALL_VIEW, which finishes the activity one second later. onPause cancels the queued steps
 * and finishes the activity unless a permission prompt is in progress; the saved-state keys carry
 * that prompt round trip across recreation.
 */
package com.prividor.android.conversation;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.api.Call;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.permissions.PermissionHelper;

import java.io.IOException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.sessions.SessionResult;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.AvatarBinder;

import org.joda.time.DateTime;

/***
 * A fragment that is shown while a phone call to a Contact is being connected.
 */
public class ConnectingContactFragment extends BaseFragment {

    private static final String TAG = ConnectingContactFragment.class.getSimpleName();

    /**
     * Runs the two message kinds this fragment posts. It is created in onCreate() with the
     * no-argument Handler constructor, so it uses the looper of the thread that ran onCreate().
     */
    private static class CallHandler extends Handler {

        private final ConnectingContactFragment fragment;

        public CallHandler(ConnectingContactFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = fragment.getActivity();
            switch (msg.what) {
                case START_CALL: {
                    // createStartCallMessage() stored the number under this key.
                    String number = msg.getData().getString(START_CALL_NUMBER);
                    fragment.attemptCall(number, activity);
                    break;
                }

                case CLOSE_CALL_VIEW: {
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Values of Message.what; onPause() and the hang-up click remove only START_CALL, so a queued
     * CLOSE_CALL_VIEW still runs.
     */
    private static final int START_CALL = 1;
    private static final int CLOSE_CALL_VIEW = 2;

    /**
     * Bundle key for the number carried in a START_CALL message.
     */
    private static final String START_CALL_NUMBER = "com.prividor.android.conversation.ConnectingContactFragment.START_CALL_NUMBER";
    // Delay in milliseconds before the phone call is placed
    private static final int START_CALL_DELAY = 1500;

    /**
     * Saved-state keys. The five fields below are restored from them in onCreate() and written in onSaveInstanceState();
     * keep both lists in step.
     */
    private static final String EXTRA_RECEIVER_CONTACT_INFO =
            "com.prividor.android.conversation.ConnectingContactFragment.EXTRA_RECEIVER_CONTACT_INFO";

    private static final String EXTRA_RECEIVER_PHONE_NUMBER =
            "com.prividor.android.conversation.ConnectingContactFragment.EXTRA_RECEIVER_PHONE_NUMBER";

    private static final String EXTRA_CONVERSATION_INFO =
            "com.prividor.android.conversation.ConnectingContactFragment.EXTRA_CONVERSATION_INFO";

    private static final String EXTRA_IS_ASKING_FOR_PERMISSION =
            "com.prividor.android.conversation.ConnectingContactFragment.EXTRA_IS_ASKING_FOR_PERMISSION";

    private static final String EXTRA_IS_CALLING_BACK =
            "com.prividor.android.conversation.ConnectingContactFragment.EXTRA_IS_CALLING_BACK";


    @BindView(R.id.textViewLoading)
    TextView _textViewLoading;

    @BindView(R.id.imageViewHangUpButton)
    ImageView _imageViewHangUpButton;

    @BindView(R.id.textViewReceiverName)
    TextView _textViewReceiverNamer;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatar;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    /**
     * Marked nullable, but bindReceiverInfo() and the callTalker branch of onResume() dereference
     * it, so it must be set through newInstance() or restored from saved state before the view is
     * created.
     */
    @Nullable
    private Contact contactInfo;

    @Nullable
    private ConversationInfo conversationInfo;

    /**
     * When non-null, this number is dialed after START_CALL_DELAY; when null, the number comes
     * from the SessionResult sent by the API.
     */
    @Nullable
    private String receiverPhoneNumber;

    private Unbinder unbinder;

    private Handler handler;
    /**
     * Holds only the most recently posted loading step, so onPause() can remove that pending step
     * and stop the chain.
     */
    private Runnable loadingRunnable;
    private MediaPlayer mediaPlayer;

    /**
     * Time in epoch milliseconds at which callTalker was requested; onEvent() measures the elapsed
     * delay from it.
     */
    private long callStartTime;

    /**
     * 0 means there is no notification. onResume() cancels it and resets it to 0, so it is
     * cancelled once. It is not in saved state, so it is lost on recreation.
     */
    private int pendingNotificationId = 0;

    /**
     * True while a permission prompt is showing. It stops onPause() from finishing the activity
     * and, on the next onResume(), tells a denial apart from a first visit.
     */
    private boolean isAskingForPermission = false;
    /**
     * When true, onResume() asks the call router to listen for call state before dialing.
     */
    private boolean isCallingBack = false;

    /**
     * The setters only assign fields and write nothing to an arguments bundle, so these values
     * survive recreation only through onSaveInstanceState().
     */
    public static ConnectingContactFragment newInstance(
            @NonNull Contact contactInfo,
            @Nullable ConversationInfo conversationInfo,
            @Nullable String receiverPhoneNumber,
            boolean isCallingBack,
            int pendingNotificationId) {
        ConnectingContactFragment fragment = new ConnectingContactFragment();
        fragment.setReceiverContact(contactInfo);
        fragment.setConversationInfo(conversationInfo);
        fragment.setPhoneNumber(receiverPhoneNumber);
        fragment.setCallingBack(isCallingBack);
        fragment.setPendingNotificationId(pendingNotificationId);
        return fragment;
    }


    public void setReceiverContact(@NonNull Contact receiverContactInfo) {
        this.contactInfo = receiverContactInfo;
    }


    public void setPhoneNumber(@Nullable String phoneNumber) {
        this.receiverPhoneNumber = phoneNumber;
    }

    public void setConversationInfo(@Nullable ConversationInfo conversationInfo) {
        this.conversationInfo = conversationInfo;
    }

    public void setPendingNotificationId(int pendingNotificationId) {
        this.pendingNotificationId = pendingNotificationId;
    }

    public void setCallingBack(boolean callingBack) {
        isCallingBack = callingBack;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any restore, because onResume() and onPause() use it unconditionally.
        handler = new CallHandler(this);

        // Only the five saved fields are restored; pendingNotificationId and callStartTime start
        // again at 0 after recreation.
        if (savedInstanceState != null) {
            contactInfo = savedInstanceState.getParcelable(EXTRA_RECEIVER_CONTACT_INFO);
            conversationInfo = savedInstanceState.getParcelable(EXTRA_CONVERSATION_INFO);
            receiverPhoneNumber = savedInstanceState.getString(EXTRA_RECEIVER_PHONE_NUMBER);
            isAskingForPermission = savedInstanceState.getBoolean(EXTRA_IS_ASKING_FOR_PERMISSION);
            isCallingBack = savedInstanceState.getBoolean(EXTRA_IS_CALLING_BACK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_RECEIVER_CONTACT_INFO, contactInfo);
        outState.putParcelable(EXTRA_CONVERSATION_INFO, conversationInfo);
        outState.putString(EXTRA_RECEIVER_PHONE_NUMBER, receiverPhoneNumber);
        outState.putBoolean(EXTRA_IS_ASKING_FOR_PERMISSION, isAskingForPermission);
        outState.putBoolean(EXTRA_IS_CALLING_BACK, isCallingBack);
    }

    @Override
    public void onDestroyView() {
        // The player is released before the views are unbound. unbinder is only set in onCreateView(), so
        // this assumes the view was created.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        // Removing the queued dial and the loading step here means the call is never placed while
        // the screen is paused. Unregistering stops SessionResult events from reaching onEvent().
        handler.removeMessages(START_CALL);
        _textViewLoading.removeCallbacks(loadingRunnable);
        getApp().getEventBus().unregister(this);

        super.onPause();

        // A permission prompt pauses the fragment, so without this flag asking for permission
        // would close the screen.
        if (!isAskingForPermission) {
            finishWithOk();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.pendingNotificationId != 0) {
            Activity activity = getActivity();
            NotificationHelper.cancelNotification(activity, this.pendingNotificationId);
            this.pendingNotificationId = 0;
        }

        getApp().getEventBus().register(this);

        // The animation is restarted on each resume because onPause() removed its pending step.
        showLoadingStep(0);
        PermissionHelper pm = AccountManager
                .getInstance().getPermissionManager();

        // Back from a prompt and still without permission: open the conversation if one is known,
        // otherwise close.
        if (isAskingForPermission && !pm.hasCallPhone()) {
            // user denied call permissions
            if (conversationInfo != null) {
                openConversation();
            } else {
                finishWithOk();
            }
        } else {
            // Cleared first, then set again only if the permission is still missing.
            isAskingForPermission = false;
            if (!pm.hasCallPhone()) {
                isAskingForPermission = true;
                // Which prompt is shown depends on pm.isCallPhoneStateChanged(this). Either way
                // the flag stays true, so the pause the prompt causes does not finish the
                // activity.
                if (pm.isCallPhoneStateChanged(this)) {
                    pm.startPermissionModal(getActivity(), this);
                } else {
                    pm.requestCallPhone(this);
                }
            } else {
                startRingtone();

                if (isCallingBack) {
                    AccountManager.getInstance().getCallRouter().listenForCallState();
                }
                // Known number: it is dialed 1500 ms later through CallHandler. Otherwise the
                // number comes back asynchronously in onEvent().
                if (receiverPhoneNumber != null && getActivity() != null) {
                    handler.sendMessageDelayed(createStartCallMessage(receiverPhoneNumber), START_CALL_DELAY);
                } else {
                    // Telling the api to create a talker for a Contact.
                    getApp().callTalker(Call.CallType.phone, contactInfo.getAddress());
                    callStartTime = DateTime.now().getMillis();
                    // Waits for API response which is EVENT: SessionResult
                }
            }
        }
    }

    /**
     * Message.obtain() takes a message from the shared pool. The number travels in the data bundle
     * and CallHandler reads it back under START_CALL_NUMBER.
     */
    private Message createStartCallMessage(String phoneNumber) {
        Message msg = Message.obtain();
        msg.what = START_CALL;
        Bundle bundle = new Bundle();
        bundle.putString(START_CALL_NUMBER, phoneNumber);
        msg.setData(bundle);
        return msg;
    }

    @OnClick({R.id.hangUpButtonShadow, R.id.imageViewHangUpButton}) public void onClickCancelCallButton(){
        // Removing the queued dial first means a hang-up during the delay never places the call.
        handler.removeMessages(START_CALL);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Handles the answer of the API to the request made for a Contact.
     *
     * @param sessionResult The SessionResult from API that has either an error or the number to call.
     */
    public void onEvent(SessionResult sessionResult) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (sessionResult.getError() != null) {
            PrividorException ce = sessionResult.getError();
            if (ce instanceof ApiException) {
                ApiException appTalkerApiException = (ApiException) ce;
                // The two listed codes get their own handling. Other codes, and errors without a
                // code, close the screen with RESULT_OK.
                if (appTalkerApiException.getErrorCode() != null) {
                    switch (appTalkerApiException.getErrorCode()) {
                        case "phone_number_unverified":
                            // This case finishes with the result code 22 instead of RESULT_OK.
                            activity.setResult(22);
                            activity.finish();
                            break;
                        case "cannot_call_group":
                            Toast.makeText(getApp().getContext(), getString(R.string.connectingContact_cannot_call_group), Toast.LENGTH_LONG).show();
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            break;
                        default:
                            finishWithOk();
                            break;
                    }
                    return;
                }
            }
            // Covers errors that are not an ApiException and ApiExceptions without an error code.
            finishWithOk();
            return;
        }

        // With neither an error nor a session id, nothing happens and the screen stays open until
        // hang-up or pause.
        if (sessionResult.getSessionId() != null) {
            // The full delay is added again rather than only what remains. A response 400 ms after
            // the request is dialed at 400 + 1500 = 1900 ms; a response at 2000 ms is dialed at
            // once.
            if (DateTime.now().getMillis() - callStartTime >= START_CALL_DELAY) {
                attemptCall(sessionResult.getSessionId(), activity);
            } else {
                handler.sendMessageDelayed(createStartCallMessage(sessionResult.getSessionId()), START_CALL_DELAY);
            }
        }
    }

    /**
     * dialNumber() reports whether the dial started. Only on success is the screen closed, 1000 ms
     * later; on failure nothing is scheduled and the screen stays open.
     */
    private void attemptCall(String talkerId, Activity activity) {
        boolean callSuccess = getApp().getCallRouter().dialNumber(activity, talkerId);

        if (callSuccess) {
            Message msg = Message.obtain();
            msg.what = CLOSE_CALL_VIEW;
            handler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * The null and isFinishing() checks make a call after another path has already finished the
     * activity do nothing.
     */
    private void finishWithOk() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * The caller must ensure conversationInfo is non-null. This starts ConversationActivity, then
     * finishes this activity with RESULT_OK.
     */
    private void openConversation() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // start conversation only if the oldActivity is still there
            startActivityForResult(ConversationActivity.createIntent(activity, conversationInfo), 0);
            ActivityTransitions.enterFromRight(activity);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }


    /**
     * Used to set the loading textView.
     *
     * @param step The step in the loading sequence.
     */
    private void showLoadingStep(int step) {
        switch (step) {
            case 0: {
                _textViewLoading.postDelayed(loadingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isContentReady()) {
                            _textViewLoading.setText(getString(R.string.connectingContact_connecting_0));
                            showLoadingStep(1);
                        }
                    }
                }, 300);
                break;
            }
            case 1: {
                _textViewLoading.postDelayed(loadingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isContentReady()) {
                            _textViewLoading.setText(getString(R.string.connectingContact_connecting_1));
                            showLoadingStep(2);
                        }
                    }
                }, 300);
                break;
            }

            case 2: {
                _textViewLoading.postDelayed(loadingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isContentReady()) {
                            _textViewLoading.setText(getString(R.string.connectingContact_connecting_2));
                            showLoadingStep(3);

                        }
                    }
                }, 300);
                break;
            }

            case 3: {
                _textViewLoading.postDelayed(loadingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isContentReady()) {
                            _textViewLoading.setText(getString(R.string.connectingContact_connecting_3));
                            showLoadingStep(0);
                        }
                    }
                }, 300);
                break;
            }
            default:
                break;
        }
    }


    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connecting_contact, container, false);
        // Binding must come first, because the two calls below use the bound views; the unbinder
        // is kept for onDestroyView().
        unbinder = ButterKnife.bind(this, root);
        tintHangUpButton();
        bindReceiverInfo();
        return root;
    }

    private void bindReceiverInfo() {
        // Requires a non-null contactInfo.
        _textViewReceiverNamer.setText(contactInfo.getDisplayName());
        AvatarBinder.bindAvatar(_textViewAvatar, _imageViewAvatar, contactInfo);
    }

    private void tintHangUpButton() {
        // The cast below requires the button's background to be a GradientDrawable; any other
        // drawable throws ClassCastException.
        Drawable colorSet = _imageViewHangUpButton.getBackground();
        int red = androidx.core.content.ContextCompat.getColor(AccountManager.getInstance().getContext(), R.color.prividor_red);
        ((GradientDrawable) colorSet).setColor(red);
    }


    private void startRingtone() {
        // No sound is played while the app is in the background.
        if (AccountManager.isAppBackground()) {
            return;
        }


        AssetFileDescriptor afd = null;
        try {

            // The player is created and prepared once and then reused: onPause() pauses it, and
            // the next resume restarts it because isPlaying() is false.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();

                // The ringtone plays on the voice-call audio stream, so it follows that stream's
                // volume.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Restarting on completion loops the ringtone while the fragment's content
                        // is ready.
                        if (isContentReady()) {
                            mp.start();
                        }
                    }
                });

                afd = getApp().getContext().getResources().openRawResourceFd(R.raw.voice_video_call_ringtone);
                if (afd == null) {
                    return;
                }
                // The raw resource is a region of the package file, so the offset and length
                // select it within the descriptor.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
            }
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

        } catch (IOException e) {
            // A failure only leaves the ringtone silent; the call flow continues.
            AppLogger.logDebug(TAG, "Exception opening audio for media player", e);
        } finally {
            // The descriptor is closed on every path once it has been opened; the player does not
            // need it after setDataSource() returns.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    AppLogger.logDebug(TAG, "Exception closing resource for media player.", e);
                }
            }
        }
    }
}
