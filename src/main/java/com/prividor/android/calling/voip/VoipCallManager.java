/*
 * Coordinates one-to-one voice and video calls around a single active BaseCall slot. Calls the
 * user places go through startVoipCall or startVideoCall into startCall, and call requests from
 * signaling arrive through IncomingCallListener and go to placeOutgoingCall. Both paths fill the
 * slot first, then fetch a token from TwilioTokenProvider on an io thread and carry on on the main
 * thread; the user-placed path also asks CallProvider to create a server call. Each active call
 * reports back through StatusCallback, and onCallUpdated empties the slot, stops the call service,
 * posts VoipCallEndedEvent and sends the final status to the server. A ringing subscription on
 * CallStateMonitor brings the call screen back up.
 */
package com.prividor.android.calling.voip;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.core.AccountManager;
import app.core.AppLogger;
import app.sessions.VoipCallEndedEvent;
import app.sessions.fallback.VoipCallConnectedEvent;
import app.model2.Contact;
import app.rx.ApiSubscriber;
import app.util.PermissionUtils;
import app.call.video.VideoRoom;
import app.call.video.VideoCallFactory;

import com.prividor.android.api.Call;
import com.prividor.android.calling.CallStateMonitor;
import com.prividor.android.calling.GroupCallInProgressFragment;
import com.prividor.android.calling.voip.api.CallProvider;
import com.prividor.android.calling.voip.api.TwilioTokenProvider;
import com.prividor.android.calling.voip.signaling.IncomingCallListener;
import com.prividor.android.calling.voip.signaling.OutgoingCallSenderImpl;
import com.prividor.android.profile.donotdisturb.DndPreferences;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VoipCallManager implements BaseCall.StatusCallback,
        IncomingCallListener {
    /**
     * Tag used for both Android Log and AppLogger output.
     */
    private static final String logTag = "com.prividor.android.calling.voip.k";
    /**
     * Kept so that onCallUpdated can unsubscribe it before subscribing again, which leaves one
     * live ringing listener.
     */
    private Subscription callSubscription;
    private DndPreferences profileStore;
    private Context context;
    /**
     * The call in progress, or null. startCall and placeOutgoingCall do nothing while it is set,
     * and the signaling handlers drop messages while it is null.
     */
    private BaseCall activeCall;
    private OutgoingCallSenderImpl signaler;
    private EventBus eventBus;
    private ScheduledExecutorService executor;
    /**
     * Builds the VideoRoom that each new call is given.
     */
    private VideoCallFactory idGenerator = new VideoCallFactory();
    private CallProvider callProvider;
    private CallNotificationManager callUi;
    private TwilioTokenProvider tokenProvider;
    private CallStateMonitor callHelper;

    /**
     * Created on first use from the stored context. The constructor's subscribeToEvents is the
     * first caller, so context must already be assigned by then.
     */
    private CallStateMonitor getCallHelper() {
        if (callHelper == null) {
            callHelper = new CallStateMonitor(context);
        }
        return callHelper;
    }

    /**
     * Created on first use; isProfileMissing is its only reader.
     */
    private DndPreferences getProfileStore() {
        if (profileStore == null) {
            profileStore = new DndPreferences();
        }
        return profileStore;
    }

    /**
     * Registers this manager as the signaler's listener and subscribes to ringing before
     * returning, so callbacks can arrive as soon as construction ends.
     */
    public VoipCallManager(Context context, CallNotificationManager callUi,
                           OutgoingCallSenderImpl signaler, CallProvider callProvider,
                           TwilioTokenProvider tokenProvider, EventBus eventBus,
                           ScheduledExecutorService executor) {
        this.context = context;
        this.eventBus = eventBus;
        this.executor = executor;
        this.callProvider = callProvider;
        this.callUi = callUi;
        this.signaler = signaler;
        this.signaler.setListener(this);
        this.tokenProvider = tokenProvider;
        subscribeToEvents();
    }

    private void subscribeToEvents() {
        // Subscribed in the constructor, and renewed only in onCallUpdated.
        callSubscription = getCallHelper().ringingObservable().subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {
                // On ringing, the one-to-one call's UI is shown again if there is one; otherwise a
                // group call in progress is told that its call started.
                if (activeCall != null) {
                    showActiveCall();
                } else {
                    GroupCallInProgressFragment groupCallFragment = AccountManager.getInstance().getGroupCallFragment();
                    if (groupCallFragment.isInCall()) {
                        groupCallFragment.onCallStarted();
                    }
                }
            }
        });
    }

    /**
     * True when no do-not-disturb end time is stored; placeOutgoingCall accepts a request only in
     * that case.
     */
    private boolean isProfileMissing() {
        return getProfileStore().getDoNotDisturbUntil() == null;
    }

    /**
     * Returns the saved contact for identity, or builds an unsaved one by splitting displayName at
     * its first space. For example, "Ann Lee Ray" gives first name "Ann" and last name "Lee Ray",
     * and "Ann" gives an empty first name and last name "Ann". displayName must be non-null when
     * no contact matches.
     */
    Contact findOrCreateCall(String identity, String displayName) {
        Contact contact = AccountManager.getInstance().requireAccountData().findContactByAddress(identity);
        if (contact != null) {
            return contact;
        }

        String firstName = "";
        String lastName = displayName;
        int splitIndex = displayName.indexOf(' ');
        if (splitIndex != -1) {
            firstName = displayName.substring(0, splitIndex);
            lastName = displayName.substring(splitIndex + 1);
        }

        Contact.ContactBuilder builder = Contact.newBuilder(identity);
        builder.setFirstName(firstName);
        builder.setLastName(lastName);
        return builder.build();
    }

    /**
     * True when the device's telephony state is off-hook or ringing, meaning a cellular call is in
     * progress or incoming.
     */
    public boolean isPhoneBusy() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Reads activeCall into a local once, so the null check and the two getters all see the same
     * call.
     */
    public void showActiveCall() {
        BaseCall call = activeCall;
        if (call == null) {
            return;
        }

        callUi.startCallService(call.getCallType(), call.getDisplayName());
    }

    @Override
    public void onConnected() {
        eventBus.post(new VoipCallConnectedEvent());
    }

    /**
     * Type 1 is the value that startCall maps to Call.CallType.voip.
     */
    public synchronized void startVoipCall(String id, String displayName, Activity activity) {
        startCall(1, id, displayName, activity);
    }

    /**
     * Unregisters from the signaler and drops the collaborators, but leaves activeCall, context
     * and the ringing subscription as they are. setUiState and getDisplayMode check callUi for
     * null, so they still work after this.
     */
    public void release() {
        signaler.unregister();
        signaler = null;
        eventBus = null;
        executor = null;
        callProvider = null;
        callUi = null;
        tokenProvider = null;
    }

    @Override
    public synchronized void onCallAcknowledge(String twilioToken, String participant) {
        if (activeCall == null || !twilioToken.equals(activeCall.getToken())) {
            return;
        }
        activeCall.onReceivedAcknowledged(participant);
    }

    /**
     * Needs an empty call slot, call permissions and a connected signaler. If the permissions or
     * the connection are missing, the unable-to-call dialog is shown when an activity is given; an
     * occupied slot returns silently.
     */
    private synchronized void startCall(final int callType, final String id,
                                        final String displayName, final Activity activity) {
        Log.i(logTag, "startCall");
        if (activeCall != null) {
            return;
        }

        if (PermissionUtils.hasCallPermissions(activity) && signaler.isConnected()) {
            VideoRoom videoRoom = idGenerator.createVideoCall(AccountManager.getInstance().getContext());

            final IncomingCall incomingCall = new IncomingCall(callType,
                    findOrCreateCall(id, displayName), videoRoom, signaler, executor);
            // The call becomes active before any network work, so a second startCall made while
            // the token or server request is pending returns at the activeCall check.
            setActiveCall(incomingCall);

            // With a null activity the call still proceeds, just without opening the calling
            // screen.
            if (activity != null) {
                activity.startActivity(VoipCallingActivity.createIntent(activity));
            }

            // request needs both the server call and the token, so the server call is created
            // only after a token arrives.
            tokenProvider.getToken(30)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<String>() {
                        @Override
                        public void onSuccess(final String twilioToken) {
                            // Any callType other than 1, such as startVideoCall's 0, becomes
                            // video.
                            Call.CallType callTypeEnum = callType == 1 ? Call.CallType.voip : Call.CallType.video;
                            callProvider.createCall(callTypeEnum, id)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SingleSubscriber<Call>() {

                                        @Override
                                        public void onSuccess(Call call) {
                                            // CallProvider emits null only when the recipient is
                                            // unavailable, so that case cancels with 2, while
                                            // request errors cancel with 3.
                                            if (call == null) {
                                                incomingCall.cancel(2);
                                                return;
                                            }
                                            // The server call and the token are handed over
                                            // together, and the call UI is shown only once the
                                            // request is under way.
                                            incomingCall.request(call, twilioToken);
                                            showActiveCall();
                                        }

                                        @Override
                                        public void onError(Throwable error) {
                                            incomingCall.cancel(3);
                                        }
                                    });
                        }

                        @Override
                        public void onError(Throwable error) {
                            // A token failure cancels with the same code, 3, as a failed server
                            // call.
                            incomingCall.cancel(3);
                        }
                    });
            // Returning here keeps the unable-to-call dialog for the permission or connection
            // failure alone.
            return;
        }
        if (activity != null) {
            callUi.showUnableToCallDialog(activity);
        }
    }

    public BaseCall getActiveCall() {
        return activeCall;
    }

    /** The height of the status bar, which the call screen's content can't use. */
    public int getReservedHeight() {
        // getIdentifier returns 0 when the platform defines no such dimension, and then 0 is
        // returned in place of a height.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }


    /**
     * Type 0 is mapped to Call.CallType.video by startCall.
     */
    public synchronized void startVideoCall(String id, String displayName, Activity activity) {
        startCall(0, id, displayName, activity);
    }

    /**
     * Stores the current call type (voip or video) on the notification manager.
     *
     * @param callType the call type, e.g voip or video
     */
    public void setUiState(int callType) {
        if (callUi != null) {
            callUi.setCallType(callType);
        }
    }

    /**
     * Returns the stored call type, or 0 when the manager has been released.
     *
     * @return the call type
     */
    public int getDisplayMode() {
        if (callUi != null) {
            return callUi.getCallType();
        }
        return 0;
    }

    /**
     * Accepts a request only when the slot is empty, no do-not-disturb time is stored and the
     * phone is not busy; otherwise the request is dropped with no reply. A token failure cancels
     * the call with 4.
     */
    synchronized void placeOutgoingCall(final int callType, final String id,
                                        final String callerId, final String displayName) {
        if (activeCall == null && isProfileMissing() && !isPhoneBusy()) {
            VideoRoom videoRoom = idGenerator.createVideoCall(AccountManager.getInstance().getContext());
            final OutgoingCall outgoingCall = new OutgoingCall(callType,
                    findOrCreateCall(id, displayName), videoRoom,
                    callerId, signaler,
                    AccountManager.getInstance().getUserAgent(), executor);
            // The call is made active before the token fetch, so overlapping requests are refused.
            setActiveCall(outgoingCall);

            tokenProvider.getToken(30)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<String>() {
                        @Override
                        public void onSuccess(String token) {
                            // The notification is shown before connecting, and only once a token
                            // has arrived.
                            callUi.showIncomingCallNotification(callType, displayName);
                            outgoingCall.connect(token);
                        }

                        @Override
                        public void onError(Throwable error) {
                            outgoingCall.cancel(4);
                        }
                    });
        }
    }

    @Override
    public synchronized void onCallHangUp(String twilioToken, String participant) {
        if (activeCall == null || !twilioToken.equals(activeCall.getToken())) {
            return;
        }
        activeCall.onReceivedHangup(participant);
    }

    /**
     * Drops requests stamped 30 seconds or more ago. For example, one from 40 seconds ago returns
     * at once, while one from 10 seconds ago waits up to 10 seconds for the signaler.
     */
    public synchronized void startCallWhenConnected(final int callType, final String id,
                                                    final String callerId, final String displayName,
                                                    DateTime dateTime) {
        if (!dateTime.isAfter(DateTime.now(dateTime.getZone()).minusSeconds(30))) {
            return;
        }
        // A timeout reaches the error action, which only logs. No scheduler is set, so
        // placeOutgoingCall runs on whichever thread emits, and its synchronized lock guards it.
        signaler.waitForConnection()
                .timeout(10, TimeUnit.SECONDS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        if (!connected) {
                            return;
                        }
                        placeOutgoingCall(callType, id, callerId, displayName);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.logInfo(logTag, "Unable to connect call: signaler not connected.");
                    }
                });
    }

    @Override
    public synchronized void onCallRequest(int callType, String id, String callerId,
                                           String displayName) {
        // callerId goes in placeOutgoingCall's id position, so it is the value looked up as the
        // contact, and id is passed as that method's callerId.
        placeOutgoingCall(callType, callerId, id, displayName);
    }

    @Override
    public synchronized void onCallAccept(String twilioToken, String participant) {
        if (activeCall == null || !twilioToken.equals(activeCall.getToken())) {
            return;
        }
        activeCall.onReceivedAccepted(participant);
    }

    /**
     * Brings the active call UI back up.
     */
    @Override
    public void onStatusCleared() {
        showActiveCall();
    }

    /**
     * With an empty slot nothing happens, so a second report for the same call is ignored. The
     * slot is cleared and the UI torn down before the server update, so teardown never waits on
     * the network. A null call returns early and skips both the status update and the ringing
     * resubscription.
     */
    @Override
    public void onCallUpdated(final Call call) {
        if (activeCall == null) {
            return;
        }

        setActiveCall(null);
        callUi.stopCallService();
        eventBus.post(new VoipCallEndedEvent());

        if (call == null) {
            return;
        }

        // The update's result is only logged; a failure leaves the call ended locally.
        callProvider.updateCallStatus(call.getId(), call.getStatus(), call.getTwilioConversationSid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        AppLogger.logDebug(logTag, "Updated call(" + call.getId() + ") status=" + call.getStatus());
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLogger.logError(logTag, "Failed to update call status.", new Exception(error));
                    }
                });
        // The ringing subscription is renewed so later calls still reach this manager.
        callSubscription.unsubscribe();
        subscribeToEvents();
    }

    /**
     * Each non-null call gets this manager as its status callback, so its reports reach
     * onConnected, onStatusCleared and onCallUpdated. Passing null only empties the slot.
     */
    public void setActiveCall(BaseCall activeCall) {
        this.activeCall = activeCall;
        if (activeCall != null) {
            activeCall.setStatusCallback(this);
        }
    }
}
