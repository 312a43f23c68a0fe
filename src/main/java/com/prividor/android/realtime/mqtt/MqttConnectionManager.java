/*
 * Keeps one process-wide MQTT connection for the signed-in account. A static singleton is created
 * by start (directly or through configChanged) and cleared by reset, and isConnectionAlive only
 * reports whether that instance exists. The public static calls such as publish, subscribe,
 * sendStatus and stop package the request into an intent carrying an action string and hand it to
 * a worker, either at once or later through AlarmManager, while the synchronized Sync methods do
 * the client work and assert they are not on the main thread. Failed connects are retried with
 * randomized exponential backoff, and incoming payloads are parsed as MessageWrapper protobufs and
 * routed to call, presence, config and typing handling.
 */
package com.prividor.android.realtime.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.prividor.android.api.Mqtt;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.conversation.TypingIndicatorManager;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.realtime.ConnectivityChangeBroadcastReceiver;
import com.prividor.android.realtime.InteractionOuterClass.Interaction;
import com.prividor.android.realtime.MessageWrapperOuterClass.MessageWrapper;
import com.prividor.android.realtime.MqttConfigOuterClass.MqttConfig;
import com.prividor.android.realtime.NetworkCallback;
import com.prividor.android.realtime.PresenceOuterClass;
import com.prividor.android.realtime.PresenceOuterClass.Presence;
import com.prividor.android.realtime.PresenceOuterClass.Presence.AvailableStatus;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.TypingStartedEvent;
import app.realtime.presence.MessageResource;
import app.realtime.presence.MqttClientConnectionChangedEvent;
import app.realtime.presence.MqttServiceConnectionChangedEvent;
import app.realtime.presence.MqttSubscriptionChangedEvent;
import app.realtime.presence.PresenceEvent;
import app.sync.ConfigSync;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MqttConnectionManager {

	public static final String TAG = MqttConnectionManager.class.getSimpleName();
	/**
	 * Fallback base for the retry backoff when the Mqtt config has no value; the result is used as
	 * a delay in milliseconds, so with this default the first retry waits under 60 ms.
	 */
	private static final long CONNECTION_RETRY_BASE_SLEEP_DEFAULT = 30;

	/**
	 * Fallback cap on any single retry delay, in milliseconds, used when the Mqtt config carries
	 * no maximum.
	 */
	private static final long CONNECTION_RETRY_MAX_SLEEP_DEFAULT = 30 * 1000;
	/**
	 * Extra key under which every worker intent carries its action string; the worker side reads
	 * the requested operation from it.
	 */
	public static final String WORKER_RECEIVER_ACTION_TO_PASS = "com.prividor.android.realtime.mqtt.MqttService.WORKER_RECEIVER_ACTION_TO_PASS";
	private static final String WAKE_LOCAK_NAME = "Zinc:VOIP_INCOMING_CALL";
	/**
	 * Fixed request codes for alarm-scheduled work, so a later schedule of the same kind replaces
	 * the earlier pending one.
	 */
	private static final int REQUEST_CODE_TRY_TO_CONNECT = 1;
	private static final int REQUEST_CODE_FETCH_NEW_CONFIG = 2;

	/**
	 * Upper bound of the random wait before fetching a config announced over MQTT, so clients
	 * receiving the same broadcast do not all fetch at the same moment.
	 */
	private static final long DISCONNECT_ON_CONFIG_DELAY_MAX_MS = 30 * 1000;


	/**
	 * Registered only on Android M and later; its job is to retry the connection once the device
	 * leaves doze.
	 */
	private class IdleModeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Skip if we're already shutting down
			if (get() == null) {
				return;
			}

			// Reads the current idle state from PowerManager rather than trusting the broadcast
			// alone; only the transition out of idle triggers work.
			if (intent != null && intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				Boolean idleMode = pm.isDeviceIdleMode();
				Log.d(TAG, "idleMode=" + idleMode);
				if (!idleMode) {
					// try to connect, we may have dropped as a result of going into idle mode
					start();
				}
			}
		}
	}

	/**
	 * Paho callback bound to one manager instance; connectClientSync installs a new one each time
	 * it creates or reuses a client.
	 */
	public static class MqttStatusCallBack implements MqttCallback {

		private final MqttConnectionManager _mqttConnectionManager;

		public MqttStatusCallBack(MqttConnectionManager mqttConnectionManager) {
			_mqttConnectionManager = mqttConnectionManager;
		}

		@Override
		public void connectionLost(Throwable cause) {
			AppLogger.logInfo(TAG, "MqttStatusCallBack.connectionLost", new Object[0]);
			Log.d("MQTT debug ", "MqttStatusCallBack.connectionLost" + " because" + cause.getCause() + " message" + " = " + cause.getMessage());
			if (cause != null) {
				if (((PrividorApplication) AccountManager.getInstance().getContext()).isInForeground()) {
					String message = "Connection lost: " + "cause = " + cause.getCause() + " message = " + cause.getMessage();
					if (cause.getCause() != null) {
						message += " cause.getCause().getMessage() = " + cause.getCause().getMessage();
					}
					PrividorException exception = new PrividorException(cause);
					AppLogger.logError(TAG, message, exception);
				}
			}
			AccountManager.getInstance().getEventBus().post(new MqttClientConnectionChangedEvent());

		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			if (!_mqttConnectionManager.isUserVerified()) {
				return;
			}
			String email = _mqttConnectionManager.getUserEmail();

			MessageWrapper event = null;

			//Lets see what is in the change event
			try {
				event = MessageWrapper.parseFrom(message.getPayload());
			} catch (InvalidProtocolBufferException e) {
				//not important not your message
			}
			if (event == null) {
				return;
			}

			//Check if we recieved a call payload.
			AppLogger.logInfo(TAG, "Recieved mqtt message on topic=" + topic, new Object[0]);

			// Call payloads are forwarded whole, with their topic, as a MessageResource on the
			// event bus for other components to handle.
			if (event.hasCall()) {
				AppLogger.logInfo(TAG, "Recieved call message on topic=" + topic, new Object[0]);
				AccountManager.getInstance().getEventBus().post(new MessageResource(topic, event));
			}

			if (event.hasPresence()) {
				// Presence topics follow the same pattern sendStatus publishes to,
				// talkers/<talker>/clients/<agent>/presence, so segment 1 is the talker; it is
				// decoded and the user's own presence echoes are ignored.
				String[] topicSplit = topic.split("/");
				String talkerId = topicSplit[1];
				talkerId = MqttClientImpl.decodeTopic(talkerId);
				if (!talkerId.equals(email)) {
					AccountManager.getInstance().getRealTimeClient().receiveActiveStatus(event.getPresence(), talkerId);
				}
			}

			if (event.hasConfig()) {
				MqttConfig remoteConfig = event.getConfig();
				/*
				 * MQTT messages may be received out of order, so we should use the secondsSinceEpoch field if it exists
				 */
				if (remoteConfig.hasSecondsSinceEpoch()) {
					Long secondsSinceEpoch = remoteConfig.getSecondsSinceEpoch();
					Mqtt localMqtt = _mqttConnectionManager.getMqttIfValidToConnect();

					if (localMqtt == null || localMqtt.getSecondsSinceEpoch() == null || secondsSinceEpoch.compareTo(localMqtt.getSecondsSinceEpoch()) > 0) {
						// Example: nextDouble returning 0.25 gives 0.25 * 30000 = 7500 ms before
						// the config fetch runs.
						long delayInMillis = (long) (_mqttConnectionManager._randomProvider.nextDouble() * DISCONNECT_ON_CONFIG_DELAY_MAX_MS);
						_mqttConnectionManager.fetchNewConfigAsync(delayInMillis);
					}
				}
			}

			// Typing notices whose talker id matches the value from the current contact's
			// getCreatedAt are skipped; others start the indicator for the id parsed from the
			// topic and post TypingStartedEvent.
			if (event.hasInteraction()) {
				Interaction interaction = event.getInteraction();
				int talkerId = interaction.getTalkerId();
				if (talkerId != AccountManager.getInstance().requireAccountData().getCurrentContact().getCreatedAt()) {
					TypingIndicatorManager.getInstance().startTyping(TypingIndicatorManager.parseIdFromPath(topic),
							interaction.getTalkerId());
					AccountManager.getInstance().getEventBus().post(new TypingStartedEvent(interaction.getTalkerId(), TypingIndicatorManager.parseIdFromPath(topic)));
				}
			}

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// TODO Perhaps we should do something.. like send this future event to the sender so they know it was delivered?
		}
	}

	/**
	 * The singleton; non-null means set up, and reset sets it back to null so the next start
	 * builds a fresh instance.
	 */
	private static MqttConnectionManager _connectionManager;
	/**
	 * Current Paho client, created lazily in connectClientSync and replaced when the Mqtt config
	 * changes or the client reports it is closing or closed.
	 */
	private AndroidMqttClient _androidMqttClient;
	private AlarmManager _alarmManager;
	private ConnectivityChangeBroadcastReceiver _connChangeReciever;
	private BroadcastReceiver _idleModeBroadcastReciever;
	private NetworkCallback _networkCallback;
	/**
	 * Count of consecutive failed attempts driving the backoff; zeroed on success, on config
	 * change and when a connect asks to reset it.
	 */
	private int _connectionRetries;
	/**
	 * Source of the jitter for retry and config-fetch delays; replacing it through
	 * setRandomProvider makes the delays predictable.
	 */
	private RandomProvider _randomProvider = new RandomProvider();
	/**
	 * Delay passed to the most recent startWorkerWithDelay call, including zero for immediate
	 * work, exposed through getLastDelayInMillis.
	 */
	private long _lastDelayInMillis;

	/**
	 * With a live manager the new config is applied by the worker through
	 * INTENT_ACTION_UPDATE_CONFIG; otherwise the manager is started from scratch.
	 */
	public static void configChanged(Context contex) {
		if (isConnectionAlive()) {
			_connectionManager.onConfigChangeAsync();
		} else {
			initConnectionManager(contex);
		}
	}

	/**
	 * Targets the job service on O and later and the broadcast receiver before that, matching how
	 * startWorkerWithDelay builds the PendingIntent for each platform level.
	 */
	private void connectWithDelayAsync(long delayInMillis, boolean resetConnectionRetry) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(AccountManager.getInstance().getContext(), MqttWorkerJobIntentService.class);
		} else {
			intent = new Intent(AccountManager.getInstance().getContext(), MqttWorkerBroadcastReceiver.class);
		}
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_TRY_TO_CONNECT");
		// The credentials are read now, at scheduling time, so a delayed attempt uses the account
		// values current when it was queued.
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.USER_EMAIL", getUserEmail());
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.USER_PASSWORD", getTowerPassword());
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.RESET_CONNECTION_RETRY", resetConnectionRetry);
		startWorkerWithDelay(intent, REQUEST_CODE_TRY_TO_CONNECT, delayInMillis);
	}

	private void connectionSuccessful() {
		_connectionRetries = 0;
		AccountManager.getInstance().getRealTimeClient().onConnected();
	}

	/**
	 * In the background no new client is built: an existing client is returned as is, even when
	 * the config changed, and without one the MqttException(-1) is thrown, caught in
	 * connectClientSync and turned into a scheduled retry.
	 */
	private AndroidMqttClient createNewMqttClient(Mqtt mqtt) throws Exception {
		if (AccountManager.isAppBackground()) {
			if (_androidMqttClient == null) {
				throw new MqttException(-1);
			}
			return _androidMqttClient;
		} else {
			return new AndroidMqttClient(mqtt, AccountManager.getInstance().getUserAgent(), null, new AlarmPingSender());
		}
	}

	/**
	 * Each listener is unregistered and nulled so a later setupConnectionChangeListener can
	 * register a fresh one.
	 */
	private void destroyConnectionChangeListener() {
		if (_connChangeReciever != null) {
			AccountManager.getInstance().getContext().unregisterReceiver(_connChangeReciever);
			_connChangeReciever = null;
		}
		if (_idleModeBroadcastReciever != null) {
			AccountManager.getInstance().getContext().unregisterReceiver(_idleModeBroadcastReciever);
			_idleModeBroadcastReciever = null;
		}
		if (_networkCallback != null) {
			// The network callback is only registered on N and later, so only there can it be
			// unregistered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				ConnectivityManager connectivityManager = (ConnectivityManager) AccountManager.getInstance().getContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				connectivityManager.unregisterNetworkCallback(_networkCallback);
				_networkCallback = null;
			}
		}
	}

	/**
	 * The email and previous status travel with the intent so the worker can still publish
	 * UNAVAILABLE for a user who is no longer verified.
	 */
	private void disconnectAsync(String userEmail, AvailableStatus previousStatus) {
		//TODO move these to constants and for presence, message wrapper etc..
		Intent intent = new Intent();

		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_TRY_TO_DISCONNECT");
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.USER_EMAIL", userEmail);
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.AVAILABLE_STATUS", previousStatus);
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	/**
	 * Uses its own request code, so a scheduled fetch and a scheduled connect do not cancel each
	 * other.
	 */
	private void fetchNewConfigAsync(long delayInMillis) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(AccountManager.getInstance().getContext(), MqttWorkerJobIntentService.class);
		} else {
			intent = new Intent(AccountManager.getInstance().getContext(), MqttWorkerBroadcastReceiver.class);
		}
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_FETCH_NEW_CONFIG");
		startWorkerWithDelay(intent, REQUEST_CODE_FETCH_NEW_CONFIG, delayInMillis);
	}

	public static MqttConnectionManager get() {
		return _connectionManager;
	}

	/**
	 * Builds per-connect options: broker credentials, a last-will presence message, and keep-alive
	 * and clean-session values only when the config provides them.
	 */
	private MqttConnectOptions getConnectionOptions(String email, String towerPassword, Mqtt mqtt) {
		//Basic Auth
		MqttConnectOptions connectionOptions = new MqttConnectOptions();
		connectionOptions.setUserName(email);
		connectionOptions.setPassword(towerPassword.toCharArray());

		//Tell the service what state we are on if we have an unclean disconnect
		String presenceTopic = String.format("talkers/%s/clients/%s/presence", email, AccountManager.getInstance().getUserAgent());
		// The will is a retained UNAVAILABLE presence on the same topic sendStatus uses, so the
		// broker marks this client offline if the connection drops without a clean disconnect.
		byte[] offlinePayload = MessageWrapper.newBuilder().setPresence(Presence.newBuilder().setActiveStatus(AvailableStatus.UNAVAILABLE).build())
				.build().toByteArray();
		connectionOptions.setWill(presenceTopic, offlinePayload, 0, true);

		if (mqtt.getKeepAliveInterval() != null) {
			// The config holds the interval in milliseconds while Paho expects seconds; for
			// example 60000 becomes 60, and 1500 truncates to 1.
			connectionOptions.setKeepAliveInterval((int) (mqtt.getKeepAliveInterval() / 1000));
		}

		// Without a value Paho keeps its default of a clean session.
		if (mqtt.getCleanSession() != null) {
			connectionOptions.setCleanSession(mqtt.getCleanSession().booleanValue());
		}

		return connectionOptions;
	}

	/**
	 * Returns the account's Mqtt config only for a verified user whose config has both host and
	 * port; null means no connection should be attempted.
	 */
	private Mqtt getMqttIfValidToConnect() {
		if (isUserVerified()) {
			Mqtt mqtt = AccountManager.getInstance().requireAccountData().getMqtt();
			if (mqtt.getHost() != null && mqtt.getPort() != null) {
				return mqtt;
			}
		}
		return null;
	}

	private String getTowerPassword() {
		return AccountManager.getInstance().requireAccountData().getMqttPassword();
	}

	/**
	 * Synchronized on the class so two concurrent callers cannot both see no manager and both run
	 * start.
	 */
	private static synchronized void initConnectionManager(Context context) {
		AppLogger.logDebug(TAG, ".initConnectionManager() isConnectionAlive=" + isConnectionAlive(), new Object[0]);
		Log.d("MQTT debug ", "startmqtt service is running?" + isConnectionAlive());
		if (isConnectionAlive()) {
			return;
		}
		start();
	}

	public static boolean isConnectionAlive() {
		return (_connectionManager != null);
	}

	private boolean isUserVerified() {
		return AccountManager.getInstance().isVerified();
	}

	/**
	 * Sent without a delay, so the update runs as soon as the worker handles the intent.
	 */
	private void onConfigChangeAsync() {
		Intent intent = new Intent();
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_UPDATE_CONFIG");
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	/**
	 * Requests are dropped, not queued, when there is no manager or the client is not connected.
	 */
	public static void publish(String topic, byte[] payload, Boolean retained, int qos) {
		if (isConnectionAlive() && _connectionManager.isConnected()) {
			_connectionManager.publishAsync(topic, payload, retained, qos);
		}
	}

	private void publishAsync(String topic, byte[] payload, Boolean retained, int qos) {
		Intent intent = new Intent();
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_PUBLISH_TO_TOPIC");
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_PUBLISH", topic);
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.PAYLOAD", payload);
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.RETAINED", retained);
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.QOS", qos);
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	/**
	 * Paho's argument order is qos before retained. A not-connected error is expected during
	 * reconnects and is not logged; every other failure is logged and swallowed.
	 */
	private void publishMessage(String topic, byte[] payload, Boolean retained, int qos) {
		try {
			Log.d(TAG, "[TOWER] publishMessage: " + "topic=" + topic);
			_androidMqttClient.publish(topic, payload, qos, retained);
		}
		catch (MqttException mqttException) {
			if (mqttException.getReasonCode() != MqttException.REASON_CODE_CLIENT_NOT_CONNECTED) {
				AppLogger.logError(TAG, "Error publishing." +
						"", mqttException);
			}
		}
		catch (Exception exception) {
			AppLogger.logError(TAG, "Error publishing." +
					"", exception);
		}
	}

	private void reportIfNecessary(MqttException mqttException) {
		// Only suppresses logging when the reason code is 0 and the cause is a timeout, TLS
		// handshake or unknown-host failure; any other combination is logged.
		if (!(mqttException.getReasonCode() == 0 && shouldIgnoreException(mqttException))) {
			AppLogger.logError(TAG, "Error connecting to the Mqtt broker", mqttException);
		}
	}

	/**
	 * Without connectivity no retry is scheduled here, and the retry counter is left unchanged.
	 */
	private void scheduleConnectionRetry(Mqtt mqtt) {
		boolean hasConnectivity = AccountManager.getInstance().getApiClient().hasConnectivity();

		if (!hasConnectivity) {
			return;
		}

		long connectionRetryBaseSleep = mqtt.getConnectionRetryBaseSleep() == null ? CONNECTION_RETRY_BASE_SLEEP_DEFAULT : mqtt.getConnectionRetryBaseSleep();

		long connectionRetryMaxSleep = mqtt.getConnectionRetryMaxSleep() == null ? CONNECTION_RETRY_MAX_SLEEP_DEFAULT : mqtt.getConnectionRetryMaxSleep();

		double randomFactor = _randomProvider.nextDouble();
		// The counter is incremented before the shift, so the first retry already uses base * 2.
		_connectionRetries++;
		// Example with defaults: retry 1 caps at min(30000, 30 * 2) = 60 ms and a random factor of
		// 0.5 gives 30 ms; by retry 10, 30 * 1024 = 30720 exceeds the cap, so delays stay below
		// 30000 ms.
		long maxTimeToSleep = Math.min(connectionRetryMaxSleep, connectionRetryBaseSleep * (1 << _connectionRetries)); // 1 <<

		// n is equivalent
		// to 2^n
		long timeToSleep = (long) (randomFactor * maxTimeToSleep);
		connectWithDelayAsync(timeToSleep, false);
		//fetch new config every 5 tries as well
		if (_connectionRetries % 5 == 0) {
			fetchNewConfigAsync(0);
		}
	}

	/**
	 * For a verified user the status comes from the current app state; otherwise the
	 * caller-supplied email and previous status are used. UNAVAILABLE is sent only when that
	 * status is AVAILABLE.
	 */
	private void sendDisconnectStatus(String userEmail, AvailableStatus previousStatus) {
		boolean isUserVerified = isUserVerified();
		if (isUserVerified) {
			AvailableStatus availableStatus = AccountManager.getInstance().getRealTimeClient().getAvailableStatusFromAppState();
			if (availableStatus == AvailableStatus.AVAILABLE) {
				sendStatus(AvailableStatus.UNAVAILABLE, getUserEmail());
			}
		} else {
			if (userEmail != null) {
				if (previousStatus == AvailableStatus.AVAILABLE) {
					sendStatus(AvailableStatus.UNAVAILABLE, userEmail);
				}
			}
		}
	}

	/**
	 * Like publish, this silently does nothing unless the manager exists and the client is
	 * connected.
	 */
	public static void sendStatus(AvailableStatus status) {
		if (isConnectionAlive() && _connectionManager.isConnected()) {
			_connectionManager.sendStatusAsync(status);
		}
	}

	private void sendStatusAsync(AvailableStatus status) {
		Intent intent = new Intent();
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_SEND_STATUS");
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.AVAILABLE_STATUS", status);
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	/**
	 * Both listeners are registered together on the first call; a later call finds the idle
	 * receiver set and returns before touching either, which keeps one instance of each.
	 */
	private void setupConnectionChangeListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//only create one instance of the broadcast reciever don't want multiples
			if (_idleModeBroadcastReciever != null) {
				return;
			}
			_idleModeBroadcastReciever = new IdleModeBroadcastReceiver();
			IntentFilter idleModeIntentFilter = new IntentFilter();
			idleModeIntentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			AccountManager.getInstance().getContext().registerReceiver(_idleModeBroadcastReciever, idleModeIntentFilter);
		}
		// From N on, a default network callback replaces the deprecated CONNECTIVITY_ACTION
		// broadcast used on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (_networkCallback != null) {
				return;
			}

			_networkCallback = new NetworkCallback();
			ConnectivityManager connectivityManager = (ConnectivityManager) AccountManager.getInstance().getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.registerDefaultNetworkCallback(_networkCallback);
		} else {
			//only create one instance of the broadcast reciever don't want multiples
			if (_connChangeReciever != null) {
				return;
			}
			_connChangeReciever = new ConnectivityChangeBroadcastReceiver();
			IntentFilter connectivityIntentFilter = new IntentFilter();
			connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			AccountManager.getInstance().getContext().registerReceiver(_connChangeReciever, connectivityIntentFilter);
		}
	}

	/**
	 * True only when the exception wraps a socket timeout, TLS handshake failure or unknown host.
	 */
	private boolean shouldIgnoreException(MqttException mqttException) {
		return mqttException.getCause() != null &&
				(
						mqttException.getCause() instanceof SocketTimeoutException ||
								mqttException.getCause() instanceof SSLHandshakeException ||
								mqttException.getCause() instanceof UnknownHostException
				);
	}

	/**
	 * With a live manager it only kicks off a connect when not already connected; otherwise it
	 * creates the singleton and runs setUp, which registers listeners and may connect or reset.
	 */
	public static void start() {
		if (MqttConnectionManager.isConnectionAlive()) {
			Log.d("MQTT debug ", "Mqtt connectionManager running");

			if (!_connectionManager.isConnected()) {
				Log.d("MQTT debug ", "Mqtt service is connecting");

				_connectionManager.startConnectionAsync();
			}
		} else {
			Log.d("MQTT debug ", "Mqtt service is NOT running, start service");

			if (_connectionManager == null) {
				_connectionManager = new MqttConnectionManager();
			}
			_connectionManager.setUp();
		}
	}

	/**
	 * Connects with no delay and resets the retry counter, so a user-driven start begins the
	 * backoff from zero.
	 */
	private void startConnectionAsync() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PowerManager powerManager = (PowerManager) AccountManager.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock tempWakeLock = powerManager.
					newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCAK_NAME);
			if (tempWakeLock.isHeld()) {
				tempWakeLock.release();
			}
			//Wake lock for one minute to prevent us from entering doze
			tempWakeLock.acquire(DateUtils.MINUTE_IN_MILLIS);
		}
		connectWithDelayAsync(0, true);
	}

	/**
	 * Zero delay runs the worker at once; any other delay schedules a wake-up alarm at wall-clock
	 * now plus the delay.
	 */
	private void startWorkerWithDelay(Intent intent, int requestCode, long delayInMillis) {
		_lastDelayInMillis = delayInMillis;
		if (delayInMillis == 0) {
			startIntentService(AccountManager.getInstance().getContext(), intent);
			return;
		}
		long startTimeInMillis = System.currentTimeMillis() + delayInMillis;
		// FLAG_CANCEL_CURRENT with a fixed request code means a newer pending connect replaces an
		// earlier one. Connect and config fetch use different codes, so neither cancels the other.
		// From O the intent names the worker service, before that the worker broadcast receiver.
		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? PendingIntent.getForegroundService(AccountManager.getInstance().getContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
				: PendingIntent.getBroadcast(AccountManager.getInstance().getContext(), requestCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		_alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeInMillis, pendingIntent);
	}

	/**
	 * Does nothing without a manager; otherwise disconnecting and teardown happen in the worker
	 * through INTENT_ACTION_TRY_TO_DISCONNECT.
	 */
	public static void stop(String userEmail, AvailableStatus status) {
		if (isConnectionAlive()) {
			_connectionManager.disconnectAsync(userEmail, status);
		}
	}

	/**
	 * Dropped unless a manager exists and its client is connected, like publish and unsubscribe.
	 */
	public static void subscribe(String topic) {
		if (isConnectionAlive() && _connectionManager.isConnected()) {
			_connectionManager.subscribeToTopicAsync(topic);
		}
	}

	private void subscribeToTopicAsync(String topic) {
		Intent intent = new Intent();
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_SUBSCRIBE_TO_TOPIC");
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_SUBSCRIBE", topic);
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	public static void unsubscribe(String topic) {
		if (isConnectionAlive() && _connectionManager.isConnected()) {
			_connectionManager.unsubscribeToTopicAsync(topic);
		}
	}

	private void unsubscribeToTopicAsync(String topic) {
		Intent intent = new Intent();
		intent.putExtra(WORKER_RECEIVER_ACTION_TO_PASS, "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_UNSUBSCRIBE_TO_TOPIC");
		intent.putExtra("com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_UNSUBSCRIBE", topic);
		startIntentService(AccountManager.getInstance().getContext(), intent);
	}

	/**
	 * Runs off the main thread and is synchronized with the other Sync methods, so attempts never
	 * overlap. It returns early when already connected or the config is invalid, otherwise ensures
	 * a client, connects and then records success or schedules a retry.
	 */
	protected synchronized void connectClientSync(String email, String towerPassword, boolean resetConnectionRetry) {
		AccountManager.assertNotOnMainThread();
		//reset connection retries
		if (resetConnectionRetry) {
			_connectionRetries = 0;

		}
		if (!isConnecting()) {
			return;
		}
		Mqtt mqtt = getMqttIfValidToConnect();
		if (mqtt == null) {
			return;
		}

		try {
			// A client is rebuilt only when missing or built from a different config; the callback
			// is installed again each time, tying it to this manager.
			if (_androidMqttClient == null || _androidMqttClient.isNewConfig(mqtt)) {
				_androidMqttClient = createNewMqttClient(mqtt);
				_androidMqttClient.setCallback(new MqttStatusCallBack(this));
			}

			MqttConnectOptions connectionOptions = getConnectionOptions(email, towerPassword, mqtt);
			_androidMqttClient.connect(connectionOptions);
			// Connect returning without throwing is not taken as success; the client's own
			// connected state decides between success and retry.
			if (isConnected()) {
				connectionSuccessful();
			} else {
				scheduleConnectionRetry(mqtt);
			}
		}
		catch (MqttException mqttException) {
			int errorCode = mqttException.getReasonCode();
			// A client that is disconnecting or closed cannot be reused, so it is dropped and the
			// next attempt builds a new one.
			if (errorCode == MqttException.REASON_CODE_CLIENT_DISCONNECTING ||
					errorCode == MqttException.REASON_CODE_CLIENT_CLOSED) {
				// our mqtt client is in a bad state, recreate when we try to reconnect
				_androidMqttClient = null;
			}
			reportIfNecessary(mqttException);
			scheduleConnectionRetry(mqtt);
		}
		catch (Exception exception) {
			AppLogger.logError(TAG, "Error connecting to the Mqtt broker", exception);
			reset();
		}
	}

	/**
	 * Disconnects first so the offline status can still be published, then reset unregisters
	 * listeners and clears the singleton.
	 */
	public synchronized void disconnectClientAndStopServiceSync(String userEmail, AvailableStatus previousStatus) {
		AccountManager.assertNotOnMainThread();
		disconnectClientSync(userEmail, previousStatus);
		reset();
	}

	/**
	 * No-op when not connected. The UNAVAILABLE status is sent before disconnecting because
	 * sendStatus needs a connected client, and disconnect(0) gives in-flight work no time to
	 * finish.
	 */
	protected void disconnectClientSync(String email, AvailableStatus previousStatus) {
		if (!isConnected()) {
			return;
		}
		sendDisconnectStatus(email, previousStatus);
		try {
			_androidMqttClient.disconnect(0);
			AccountManager.getInstance().getEventBus().post(new MqttClientConnectionChangedEvent());
		}
		catch (MqttException mqttException) {
			AppLogger.logError(TAG, "Error disconnecting from the Mqtt broker.", mqttException);
		}
	}

	/**
	 * Runs the config sync inline on the calling background thread while holding this manager's
	 * lock, so it cannot overlap a connect or disconnect.
	 */
	public synchronized void fetchNewConfigSync() {
		AccountManager.assertNotOnMainThread();

		ConfigSync task = new ConfigSync();
		task.run();
	}

	//Getters && Setters
	public AlarmManager getAlarmManager() {
		return _alarmManager;
	}

	/**
	 * Returns the same client as _androidMqttClient, typed as IMqttClient.
	 */
	public IMqttClient getAndroidMqttClient() {
		return _androidMqttClient;
	}

	public int getConnectionRetries() {
		return _connectionRetries;
	}

	public long getLastDelayInMillis() {
		return _lastDelayInMillis;
	}

	public String getUserEmail() {
		return AccountManager.getInstance().requireAccountData().getEmailAddress();
	}

	protected boolean isConnected() {
		return _androidMqttClient != null && _androidMqttClient.isConnected();
	}

	/**
	 * True when there is work to do: the config is usable and the client is not yet connected.
	 */
	protected boolean isConnecting() {
		return !isInvalidConfig() && !isConnected();
	}

	protected boolean isInvalidConfig() {
		return getMqttIfValidToConnect() == null;
	}

	/**
	 * This and the mock methods below throw RuntimeException unless a subclass overrides them.
	 */
	public boolean isServiceRunning() {

		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockConfigChanged() {

		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockConnectionChanged() {

		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockSendStatus(AvailableStatus status) {
		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockStart() {

		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockStop(String userEmail, AvailableStatus status) {
		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockSubscribe(String topic) {

		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	public synchronized void mockUnsubscribe(String topic) {
		throw new RuntimeException("This method should only be called in TestMqttService, which should override it.");
	}

	/**
	 * Retries are zeroed first so the new config is tried without backoff. An invalid config shuts
	 * everything down, and a connected client built from an older config is disconnected so
	 * connectClientSync recreates it.
	 */
	public synchronized void onConfigChangeSync() {
		AccountManager.assertNotOnMainThread();
		//reset connection retries so we start attempting immediately with the new config
		_connectionRetries = 0;
		//if our config becomes invalid null then shut down the service..
		if (isInvalidConfig()) {
			disconnectClientAndStopServiceSync(null, null);
			return;
		}

		//If this is a new config we will disconnect from our old client and as soon as we try to connect again we will recreate our client
		if (isConnected() && _androidMqttClient.isNewConfig(getMqttIfValidToConnect())) {
			disconnectClientSync(null, null);
		}
		// The retry counter was already zeroed above, so no reset is requested here.
		connectClientSync(getUserEmail(), getTowerPassword(), false);
	}

	public synchronized void publishSync(String topic, byte[] payload, Boolean retained, int qos) {
		AccountManager.assertNotOnMainThread();
		if (isConnected()) {
			publishMessage(topic, payload, retained, qos);
		}
	}

	/**
	 * Order matters: listeners are removed first so they cannot restart the connection, then the
	 * client disconnects, then the singleton is cleared so isConnectionAlive turns false and the
	 * next start builds a new manager.
	 */
	public void reset() {
		destroyConnectionChangeListener();
		Log.d("MQTT debug ", "disconnected");
		disconnectClientSync(null, null);
		_connectionManager = null;
		AccountManager.getInstance().getEventBus().post(new MqttServiceConnectionChangedEvent());
	}

	/**
	 * Publishes only while connected; callers reach it after the static sendStatus has already
	 * checked the connection once.
	 */
	public synchronized void sendStatusSync(AvailableStatus status) {
		AccountManager.assertNotOnMainThread();
		if (isConnected()) {
			sendStatus(status, getUserEmail());
		}
	}

	//Setters for mocks
	public void setAndroidMqttClient(AndroidMqttClient client) {
		_androidMqttClient = client;
	}

	public void setConnectionRetries(int connectionRetries) {
		_connectionRetries = connectionRetries;
	}

	public void setRandomProvider(RandomProvider randomProvider) {
		_randomProvider = randomProvider;
	}

	/**
	 * Must run before any delayed work because startWorkerWithDelay uses the AlarmManager fetched
	 * here. An invalid config resets at once; in the background no connect is started.
	 */
	public void setUp() {
		_alarmManager = (AlarmManager) AccountManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
		setupConnectionChangeListener();
		if (isInvalidConfig()) {
			// invalid config, stop and destroy the service
			reset();
		} else if (!AccountManager.isAppBackground()) {
			// Try to connect when we're actually running foreground
			// We sometimes end up here due to network changes triggering our ChangeReceiver
			startConnectionAsync();
		}
		AccountManager.getInstance().getEventBus().post(new MqttServiceConnectionChangedEvent());
	}

	/**
	 * On O and later the intent is retargeted to the job service and started as a foreground
	 * service; before that it goes to the worker receiver as a broadcast, whatever class the
	 * intent already named.
	 */
	public void startIntentService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setClass(context, MqttWorkerJobIntentService.class);
			AccountManager.getInstance().getContext().startForegroundService(intent);
		} else {
			intent.setClass(AccountManager.getInstance().getContext(), MqttWorkerBroadcastReceiver.class);
			AccountManager.getInstance().getContext().sendBroadcast(intent);
		}
	}

	/**
	 * Posts MqttSubscriptionChangedEvent only after a successful subscribe; failures are logged
	 * and swallowed.
	 */
	public synchronized void subscribeToTopicSync(String topic) {
		AccountManager.assertNotOnMainThread();
		if (isConnected()) {
			try {
				AppLogger.logDebug(TAG, "Subscribing to topic: " + topic, new Object[0]);
				_androidMqttClient.subscribe(topic);
				AccountManager.getInstance().getEventBus().post(new MqttSubscriptionChangedEvent());
			}
			catch (Exception exception) {
				AppLogger.logError(TAG, "Error subscribing to topic.", exception);
			}
		}
	}

	/**
	 * Mirrors subscribeToTopicSync: skipped when not connected, event posted only on success,
	 * errors logged and swallowed.
	 */
	public synchronized void unsubscribeToTopicSync(String topic) {
		AccountManager.assertNotOnMainThread();
		if (isConnected()) {
			try {
				_androidMqttClient.unsubscribe(topic);
				AccountManager.getInstance().getEventBus().post(new MqttSubscriptionChangedEvent());
			}
			catch (Exception exception) {
				AppLogger.logError(TAG, "Error subscribing to topic.", exception);
			}
		}
	}

	/**
	 * Publishes a retained QoS 0 presence with a UTC timestamp in whole seconds, so 5999 ms
	 * truncates to 5. The PresenceEvent is posted sticky so later subscribers still see the latest
	 * status, and a not-connected error is not logged.
	 */
	private void sendStatus(AvailableStatus status, String email) {
		try {
			_androidMqttClient.publish(
					String.format("talkers/%s/clients/%s/presence", email, AccountManager.getInstance().getUserAgent()),
					MessageWrapper.newBuilder().setPresence(
							PresenceOuterClass.Presence.newBuilder().setActiveStatus(status).
									setSecondsSinceEpoch(DateTime.now().withZone(DateTimeZone.UTC).getMillis() / 1000).build()
					).build().toByteArray()
					, 0, true);
			PresenceEvent presenceEvent = new PresenceEvent(status, DateTime.now().withZone(DateTimeZone.UTC), email);
			AccountManager.getInstance().getEventBus().postSticky(presenceEvent);

		}
		catch (MqttException mqttException) {
			if (mqttException.getReasonCode() != MqttException.REASON_CODE_CLIENT_NOT_CONNECTED) {
				AppLogger.logError(TAG, "Error sending status.", mqttException);
			}
		}
		catch (Exception exception) {
			AppLogger.logError(TAG, "Error sending status.", exception);
		}
	}
}
