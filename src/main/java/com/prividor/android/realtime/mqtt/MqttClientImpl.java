/*
 * Implements the realtime client over MQTT. Calls and typing events are wrapped in protobuf
 * MessageWrapper messages and published through the static MqttConnectionManager to topics whose
 * ID parts are escaped by encodeTopic. The client keeps a list of talker IDs with presence
 * subscriptions and resubscribes all of them in onConnected, which then wakes any observers
 * waiting in waitForConnection. When the app is in the background and a test manager is set, the
 * start, stop, subscribe, status and reset calls first call that manager's mock method and then
 * always call the static manager. Publishing and connection checks use a different path.
 */
package com.prividor.android.realtime.mqtt;

import android.content.Context;
import android.os.Handler;

import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification.Accept;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification.Acknowledge;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification.HangUp;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification.Request;
import com.prividor.android.realtime.InteractionOuterClass;
import com.prividor.android.realtime.MessageWrapperOuterClass.MessageWrapper;
import com.prividor.android.realtime.PresenceOuterClass;
import com.prividor.android.realtime.PresenceOuterClass.Presence;
import com.prividor.android.realtime.RealTimeClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.realtime.presence.MqttClientConnectionChangedEvent;
import app.realtime.presence.PresenceSnapshot;
import app.realtime.presence.PresenceUpdate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class MqttClientImpl implements RealTimeClient {
    private static final String TAG = MqttClientImpl.class.getName();
    private final Context _context;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this client.
     */
    private final Handler _handler;
    /**
     * Created lazily in waitForConnection and guarded by this object's lock. notifyConnected
     * empties it.
     */
    private List<Emitter<Boolean>> _connectionWaiters;
    /**
     * Despite the name, it holds raw talker IDs rather than topic strings. Compound actions lock
     * the list itself, on top of the synchronized wrapper.
     */
    private final List<String> _subscribedPresenceTopics;
    private MqttConnectionManager _testMqttConnectionManager;

    public MqttClientImpl(Context context) {
        _context = context;
        _handler = new Handler();
        _subscribedPresenceTopics = Collections.synchronizedList(new ArrayList<String>());
    }

    /** Decode a topic encoded by encodeTopic. Order of replacement is important! */
    public static String decodeTopic(String topic) {
        // Decoding runs in the reverse order of encoding. "a%252Fb" becomes "a%2Fb"; if "%25" were
        // replaced first, the result would become "a%2Fb" and then wrongly "a/b".
        return topic.replace("%2B", "+")
                .replace("%23", "#")
                .replace("%2F", "/")
                .replace("%25", "%");
    }

    /** Escape characters that have a special meaning in MQTT topics. Order of replacement is important! */
    public static String encodeTopic(String topic) {
        // "%" must be escaped first. Otherwise the "%" in the escapes added later would be escaped
        // again, turning "a/b" into "a%252Fb" instead of "a%2Fb".
        return topic.replace("%", "%25")
                .replace("+", "%2B")
                .replace("#", "%23")
                .replace("/", "%2F");
    }

    private String getCallClientId() {
        // The user agent is sent as the client ID in accept and hang-up messages.
        return AccountManager.getInstance().getUserAgent();
    }

    /** Return the real or test MQTT service. */
    private MqttConnectionManager getMqttService() {
        // The test manager is chosen only when the app is in the background and one has been set;
        // in every other case the static singleton is used.
        return (AccountManager.isAppBackground() && _testMqttConnectionManager != null) ? _testMqttConnectionManager : MqttConnectionManager.get();
    }

    /** Return true if the real or test MQTT service is running. */
    private boolean isServiceRunning() {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            return _testMqttConnectionManager.isServiceRunning();
        } else {
            return MqttConnectionManager.isConnectionAlive();
        }
    }

    private void publish(String topic, MessageWrapper message, Boolean retain, int qos) {
        // Publishing always goes to the static manager with the serialized bytes and has no
        // test-manager path.
        MqttConnectionManager.publish(topic, message.toByteArray(), retain, qos);
    }

    private String recipientCallTopic(String recipientTalkerId, String recipientClientId) {
        // Talker "x/y" with client "c" gives "talkers/x%2Fy/notifications/callsv2/c". Encoding
        // keeps each ID within a single topic level.
        return String.format("talkers/%s/notifications/callsv2/%s", encodeTopic(recipientTalkerId), encodeTopic(recipientClientId));
    }

    private void reconnectService() {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockConnectionChanged();
        }
        // The real call is the same as in startService; the two differ only in which mock method
        // they call.
        MqttConnectionManager.start();
    }

    private void resetService() {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockConfigChanged();
        }
        MqttConnectionManager.configChanged(_context);
    }

    private void sendCallRequest(CallNotification.CallType callType, String recipientTalkerId, String recipientClientId, String callToken, String displayName) {
        // A fresh builder is used only to build the Request. The Request is then nested in a
        // CallNotification that carries the call token, and that in turn is nested in the wrapper.
        Request request = CallNotification.newBuilder()
                .getRequestBuilder()
                .setCallType(callType)
                .setDisplayName(displayName)
                .build();

        CallNotification callNotification = CallNotification.newBuilder()
                .setRequest(request)
                .setCallToken(callToken)
                .build();

        MessageWrapper rootMessage = MessageWrapper.newBuilder()
                .setCall(callNotification)
                .build();

        // Call messages are published unretained at QoS 0, as are accept, acknowledge, hang-up and
        // typing messages.
        publish(recipientCallTopic(recipientTalkerId, recipientClientId), rootMessage, false, 0);
    }

    private void sendStatus(PresenceOuterClass.Presence.AvailableStatus status) {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockSendStatus(status);
        }
        MqttConnectionManager.sendStatus(status);
    }

    private void startService() {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockStart();
        }
        MqttConnectionManager.start();
    }

    private void stopService(String action, PresenceOuterClass.Presence.AvailableStatus status) {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockStop(action, status);
        }
        MqttConnectionManager.stop(action, status);
    }

    private void subscribe(String subscriptionName) {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockSubscribe(subscriptionName);
        }
        MqttConnectionManager.subscribe(subscriptionName);
    }

    private void subscribeToPresenceTopic(String talkerId) {
        // Talker "a+b" subscribes to "talkers/a%2Bb/presence".
        subscribe(String.format("talkers/%s/presence", encodeTopic(talkerId)));
    }

    private void unsubscribe(String subscriptionName) {
        if (AccountManager.isAppBackground() && _testMqttConnectionManager != null) {
            _testMqttConnectionManager.mockUnsubscribe(subscriptionName);
        }
        MqttConnectionManager.unsubscribe(subscriptionName);
    }

    private void unsubscribeToPresenceTopic(String talkerId) {
        unsubscribe(String.format("talkers/%s/presence", encodeTopic(talkerId)));
    }

    /** Start the MQTT service. */
    @Override
    public void connect() {
        startService();
    }

    /** True if there is a presence subscription to the given participant ID. */
    @Override
    public boolean containsSubscriptionToContact(String participantId) {
        synchronized (_subscribedPresenceTopics) {
            return _subscribedPresenceTopics.contains(participantId);
        }
    }

    @Override // RealTimeClient
    public void disconnect(String action, PresenceOuterClass.Presence.AvailableStatus status) {
        stopService(action, status);
    }

    @Override // RealTimeClient
    public PresenceOuterClass.Presence.AvailableStatus getAvailableStatusFromAppState() {
        AccountManager accountManager = AccountManager.getInstance();
        // The status is AVAILABLE only when the account is verified and the app is in the
        // foreground; otherwise it is UNAVAILABLE.
        return (accountManager.isVerified() && accountManager.getActivityTracker().isInForeground()) ? PresenceOuterClass.Presence.AvailableStatus.AVAILABLE : PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE;
    }

    /** Return the handler created with this client. */
    public Handler getHandler() {
        return _handler;
    }

    public List<String> getSubscribedPresenceTopics() {
        return _subscribedPresenceTopics;
    }

    /** Return a copy of the talker IDs with presence subscriptions. */
    @Override // RealTimeClient
    public List<String> getSubscriptionsToContacts() {
        synchronized (_subscribedPresenceTopics) {
            return new ArrayList<>(_subscribedPresenceTopics);
        }
    }

    /** Return true if the real or test MQTT service is running and reports it is connected. */
    @Override
    public boolean isConnected() {
        // The running check comes first, so a service that is not running is never asked whether
        // it is connected.
        return isServiceRunning() && getMqttService().isConnected();
    }

    /** Wake pending connection waiters. */
    synchronized void notifyConnected() {
        // Each waiter gets true and then completes, and the list is cleared so no waiter is
        // signalled twice. Because this runs under the same lock as the emitter registration in
        // waitForConnection, a waiter cannot be added after it has been missed.
        if (_connectionWaiters != null && !_connectionWaiters.isEmpty()) {
            for (Emitter<Boolean> connectionWaiter : _connectionWaiters) {
                connectionWaiter.onNext(true);
                connectionWaiter.onCompleted();
            }
            _connectionWaiters.clear();
        }
    }

    @Override // RealTimeClient
    public void onApplicationBackgrounded() {
        sendActiveStatus(PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE);
    }

    @Override // RealTimeClient
    public void onApplicationForegrounded() {
        // Connect only when not connected and signed in; otherwise just report availability.
        if (isConnected() || !AccountManager.getInstance().isVerified()) {
            sendActiveStatus(PresenceOuterClass.Presence.AvailableStatus.AVAILABLE);
        } else {
            connect();
        }
    }

    @Override // RealTimeClient
    public void onConfigChange() {
        resetService();
    }

    /** Handle onConnected callback from the MQTT service. */
    @Override
    public void onConnected() {
        AppLogger.logInfo(TAG, "onConnected()", new Object[0]);

        // Send presence if the app is available
        PresenceOuterClass.Presence.AvailableStatus availableStatus = getAvailableStatusFromAppState();
        // An UNAVAILABLE status is not sent on connect.
        if (availableStatus == PresenceOuterClass.Presence.AvailableStatus.AVAILABLE) {
            sendActiveStatus(availableStatus);
        }

        // Subscribe topics
        AccountManager.getInstance().getEventBus().post(new MqttClientConnectionChangedEvent());
        // After the connection event is posted, the client subscribes to "config" and then to its
        // own call topic.
        subscribe("config");

        // The talker ID for the call subscription comes from the email reported by the selected
        // manager.
        String talkerId = getMqttService().getUserEmail();
        subscribeToCallTopic(talkerId);

        synchronized (_subscribedPresenceTopics) {
            // Presence subscriptions recorded before this connection are sent again, so they carry
            // across reconnects.
            for (String participantId : _subscribedPresenceTopics) {
                subscribeToPresenceTopic(participantId);
            }
        }

        // Runs last, so waiters resume only after the presence status and every subscription have
        // been issued.
        notifyConnected();
    }

    /** Re-establish the connection. */
    @Override
    public void onConnectionChange() {
        reconnectService();
    }

    @Override // RealTimeClient
    public void receiveActiveStatus(Presence message, String senderId) {
        // A message with no status field counts as UNAVAILABLE, and one with no timestamp leaves
        // lastSeen null.
        PresenceOuterClass.Presence.AvailableStatus status = PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE;
        DateTime lastSeen = null;
        if (message.hasActiveStatus()) {
            status = message.getActiveStatus();
        }
        if (message.hasSecondsSinceEpoch()) {
            // Seconds are converted to milliseconds, so 60 gives a time 60000 ms after the epoch,
            // in UTC.
            lastSeen = new DateTime(message.getSecondsSinceEpoch() * 1000L).withZone(DateTimeZone.UTC);
        }
        // A sticky snapshot keeps the latest state for later subscribers, while the plain update
        // notifies current listeners.
        AccountManager.getInstance().getEventBus().postSticky(new PresenceSnapshot(status, lastSeen, senderId));
        AccountManager.getInstance().getEventBus().post(new PresenceUpdate(status, lastSeen, senderId));
    }

    /** Send a presence status update. */
    @Override
    public void sendActiveStatus(PresenceOuterClass.Presence.AvailableStatus status) {
        sendStatus(status);
    }

    @Override // RealTimeClient
    public void sendAudioCallRequest(String recipientTalkerId, String recipientClientId, String callToken, String displayName) {
        sendCallRequest(CallNotification.CallType.AUDIO, recipientTalkerId, recipientClientId, callToken, displayName);
    }

    @Override // RealTimeClient
    public void sendCallAccept(String recipientTalkerId, String recipientClientId, String callToken) {
        Accept accept = CallNotification.newBuilder()
                .getAcceptBuilder()
                .setClientId(getCallClientId())
                .build();

        CallNotification callNotification = CallNotification.newBuilder()
                .setAccept(accept)
                .setCallToken(callToken)
                .build();

        MessageWrapper rootMessage = MessageWrapper.newBuilder()
                .setCall(callNotification)
                .build();

        publish(recipientCallTopic(recipientTalkerId, recipientClientId), rootMessage, false, 0);
    }

    @Override // RealTimeClient
    public void sendCallAcknowledge(String recipientTalkerId, String recipientClientId, String callToken, String internalRecipientClientId) {
        Acknowledge acknowledge = CallNotification.newBuilder()
                .getAcknowledgeBuilder()
                .setRecipientClientId(internalRecipientClientId)
                .build();

        CallNotification callNotification = CallNotification.newBuilder()
                .setAcknowledge(acknowledge)
                .setCallToken(callToken)
                .build();

        MessageWrapper rootMessage = MessageWrapper.newBuilder()
                .setCall(callNotification)
                .build();

        publish(recipientCallTopic(recipientTalkerId, recipientClientId), rootMessage, false, 0);
    }

    @Override // RealTimeClient
    public void sendCallHangup(String recipientTalkerId, String recipientClientId, String callToken) {
        HangUp hangUp = CallNotification.newBuilder()
                .getHangUpBuilder()
                .setClientId(getCallClientId())
                .build();

        CallNotification callNotification = CallNotification.newBuilder()
                .setHangUp(hangUp)
                .setCallToken(callToken)
                .build();

        MessageWrapper rootMessage = MessageWrapper.newBuilder()
                .setCall(callNotification)
                .build();

        publish(recipientCallTopic(recipientTalkerId, recipientClientId), rootMessage, false, 0);
    }

    @Override // RealTimeClient
    public void sendTypingInteractionMessage(String conversationId) {
        long accountId = AccountManager.getInstance().getPrimaryContact().getCreatedAt();

        InteractionOuterClass.Interaction payload = InteractionOuterClass.Interaction.newBuilder()
                .setAction(InteractionOuterClass.Interaction.Action.TYPING)
                .setTalkerId((int)accountId)
                .build();

        MessageWrapper rootMessage = MessageWrapper.newBuilder()
                .setInteraction(payload)
                .build();

        // This is the same topic format that subscribeToInteractionTopic and
        // unsubscribeToInteractionTopic build.
        String conversationTopic = String.format("conversations/%s/interactions", encodeTopic(conversationId));
        publish(conversationTopic, rootMessage, false, 0);
    }

    @Override // RealTimeClient
    public void sendVideoCallRequest(String recipientTalkerId, String recipientClientId, String callToken, String displayName) {
        sendCallRequest(CallNotification.CallType.VIDEO, recipientTalkerId, recipientClientId, callToken, displayName);
    }

    /** Set the MQTT service used in tests. */
    public void setTestMqttService(MqttConnectionManager testService) {
        _testMqttConnectionManager = testService;
    }

    /** Subscribe to the talker's call topic (.../callsv2/#). */
    @Override
    public void subscribeToCallTopic(String talkerId) {
        // The "#" wildcard covers every client-ID level that recipientCallTopic places under
        // callsv2.
        subscribe(String.format("talkers/%s/notifications/callsv2/#", encodeTopic(talkerId)));
    }

    /** Subscribe to a specific participant's status topic. Add the contact to the list of subscribed topics. */
    @Override // RealTimeClient
    public void subscribeToContactActiveStatus(String talkerId) {
        synchronized (_subscribedPresenceTopics) {
            // The contains check keeps the list free of duplicates, but the subscribe is sent even
            // if the ID was already present.
            if (!_subscribedPresenceTopics.contains(talkerId)) {
                _subscribedPresenceTopics.add(talkerId);
            }
        }
        subscribeToPresenceTopic(talkerId);
    }

    /** Subscribe to the interaction topic for the given conversation ID. */
    @Override // RealTimeClient
    public void subscribeToInteractionTopic(String conversationId) {
        String interactionTopic = String.format("conversations/%s/interactions", encodeTopic(conversationId));
        subscribe(interactionTopic);
    }

    /** Stop subscribing to a specific participant's status topic. Remove the contact from the list of subscribed topics. */
    @Override // RealTimeClient
    public void unsubscribeToContactActiveStatus(String talkerId) {
        synchronized (_subscribedPresenceTopics) {
            // The ID is removed from the list, and the unsubscribe is sent whether or not the ID
            // was present.
            _subscribedPresenceTopics.remove(talkerId);
        }
        unsubscribeToPresenceTopic(talkerId);
    }

    /** Stop subscribing to the interaction topic for the given conversation ID. */
    @Override // RealTimeClient
    public void unsubscribeToInteractionTopic(String conversationId) {
        String interactionTopic = String.format("conversations/%s/interactions", encodeTopic(conversationId));
        unsubscribe(interactionTopic);
    }

    /** Return an observable that emits true once the connection is established. */
    @Override
    public Observable<Boolean> waitForConnection() {
        // If already connected, the client returns a completed value without touching the waiter
        // list.
        if (isConnected()) {
            return Observable.just(true);
        } else {
            synchronized (this) {
                // The list is created under the same lock that notifyConnected and the subscribe
                // action use.
                if (_connectionWaiters == null) {
                    _connectionWaiters = new ArrayList<>();
                }
            }

            // The action runs for each subscriber and checks the connection again under the lock.
            // A connection made since the first check is therefore reported at once, and otherwise
            // the emitter waits for notifyConnected. LATEST backpressure keeps only the newest
            // value.
            Observable<Boolean> fn = Observable.create(
                    new Action1<Emitter<Boolean>>() {
                        @Override
                        public void call(Emitter<Boolean> booleanEmitter) {
                            synchronized (MqttClientImpl.this) {
                                if (isConnected()) {
                                    booleanEmitter.onNext(true);
                                    booleanEmitter.onCompleted();
                                    return;
                                }
                                _connectionWaiters.add(booleanEmitter);
                            }
                        }
                    },
                    Emitter.BackpressureMode.LATEST);

            return fn;
        }
    }
}
