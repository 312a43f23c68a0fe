package com.prividor.android.realtime;

import java.util.List;

import rx.Observable;

/**
 * Real-time client that handles subscriptions to event-triggered messages on different topics.
 */
public interface RealTimeClient {

	// Escaped replacements for characters in topics.
	public static final String ESCAPE_HASH_CHARACTER = "%23";
	/**
	 * These are percent-encoded forms of characters with structural meaning in MQTT topics: + and
	 * # are wildcards and / separates levels. Ids placed into the templates below need them
	 * replaced so each id stays a single level with no wildcard effect.
	 */
	public static final String ESCAPE_PLUS_CHARACTER = "%2B";
	public static final String ESCAPE_SLASH_CHARACTER = "%2F";
	/**
	 * % is escaped too, so an id that already contains a sequence such as %23 is not read as an
	 * escaped character. Replacing % before the other characters avoids escaping their output a
	 * second time.
	 */
	public static final String ESCAPE_PERCENT_CHARACTER = "%25";


	// CONFIG TOPIC

	public static final String TOWER_TOPIC_CONFIG = "config";


	// INTERACTION TOPICS

	public static final String TOWER_TOPIC_SUBSCRIBE = "talkers/%s/presence";
	/**
	 * The arguments are the talker id and then the client id.
	 */
	public static final String TOWER_TOPIC_PUBLISH = "talkers/%s/clients/%s/presence";
	/**
	 * The only argument is the conversation id; every participant uses this topic for typing
	 * interactions.
	 */
	public static final String TOWER_TOPIC_INTERACTION = "conversations/%s/interactions";

	// VOIP TOPICS

	/**
	 * To receive incoming VOIP communication.
	 */
	public static final String TOWER_TOPIC_VOIP_SUBSCRIBE = "talkers/%s/notifications/callsv2/#";

	/**
	 * To send outgoing VOIP communication.
	 */
	public static final String TOWER_TOPIC_VOIP_PUBLISH = "talkers/%s/notifications/callsv2/%s";

	/**
	 * Client initiation - method.
	 */
	void connect();

	/**
	 * @return boolean true if is connected, false otherwise.
	 */
	boolean isConnected();

	/**
	 * Client shutdown.
	 */
	void disconnect(String reason, PresenceOuterClass.Presence.AvailableStatus availableStatus);

	/**
	 * Handles subscriptions once connected.
	 */
	void onConnected();

	/**
	 * Handles any major config change.
	 */
	void onConfigChange();

	/************** Publish Message Methods **************/

	/**
	 * Receive and handle incoming presence data.
	 */
	void receiveActiveStatus(PresenceOuterClass.Presence presence, String topic);

	/**
	 * Send presence notification to all subscribers.
	 */
	void sendActiveStatus(PresenceOuterClass.Presence.AvailableStatus status);

	/**
	 * Send audio call invitation to user.
	 */
	void sendAudioCallRequest(String talkerId, String clientId, String callId, String callInitiatorId);

	/**
	 * Send video call invitation to user.
	 */
	void sendVideoCallRequest(String talkerId, String clientId, String callId, String callInitiatorId);

	/**
	 * Send hangup message to a talker.
	 *
	 * @param calleeTalkerId talker to send hangup to.
	 * @param callId specific callId so the hangup received will know exactly which call to hangup.
	 * @param conversationId conversation of the call.
	 */
	void sendCallHangup(String calleeTalkerId, String callId, String conversationId);

	/**
	 * Send call accept message to talkerId to tell this talker to accept a call at this specific client
	 *
	 * @param talkerId talker to send accept to
	 * @param callId specific callId so the accept received will know exactly which call to answer.
	 * @param clientId specific clientId
	 */
    void sendCallAccept(String talkerId, String callId, String clientId);

	/**
	 * Send call acknowledge message to talkerId to tell them that the call was accepted.
	 *
	 * @param callerTalkerId talker to send acknowledge to
	 * @param conversationId conversation of the call
	 * @param clientId specific clientId
	 * @param commType type of communication
	 */
    void sendCallAcknowledge(String callerTalkerId, String conversationId, String clientId, String commType);

	/************** VOIP Subscription Methods **************/

    /**
     * Subscribe to call messages for a talker.
     */
    void subscribeToCallTopic(String talkerId);

	/************** Presence Subscription Methods **************/

	/**
	 * Subscribe to contact's status changes.
	 *
	 * @param talkerId : Talker Id of talker to subscribe to.
	 */
	void subscribeToContactActiveStatus(String talkerId);

	/**
	 * Unsubscribe from contact's status changes.
	 *
	 * @param talkerId : Talker Id of talker to unsubscribe from.
	 */
	void unsubscribeToContactActiveStatus(String talkerId);

	/**
	 * @return : current active status contacts
	 */
	List<String> getSubscriptionsToContacts();

	/**
	 * @param talkerId talker to check
	 * @return true if subscribed to the contact's status
	 */
	boolean containsSubscriptionToContact(String talkerId);

	/************** Interaction Methods **************/

	/**
	 * Subscribe to an interaction topic for conversation for other interaction messages
	 *
	 * @param conversationId to which you're responding.
	 */
	void subscribeToInteractionTopic(String conversationId);

	/**
	 * Unsubscribe from an interaction topic for conversation for other interaction messages
	 *
	 * @param conversationId conversation to unsubscribe from
	 */
	void unsubscribeToInteractionTopic(String conversationId);

	/**
	 * Send typing interaction to conversation participants.
	 */
	void sendTypingInteractionMessage(String conversationId);

	/**
	 * @return the available status derived from the application state
	 */
	PresenceOuterClass.Presence.AvailableStatus getAvailableStatusFromAppState();

	/**
	 * Called when the application comes to the foreground.
	 */
	void onApplicationForegrounded();

	/**
	 * Called when the application is no longer in the foreground.
	 */
	void onApplicationBackgrounded();

	/**
	 * Called when the device's connection changes.
	 */
	void onConnectionChange();

	/**
	 * Wait for another thread to connect mqtt
	 *
	 * @return emits once connected
	 */
	Observable<Boolean> waitForConnection();
}
