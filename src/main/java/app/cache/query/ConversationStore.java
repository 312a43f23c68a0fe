/*
 * Keeps one account's local cache of contacts, conversations, participations, messages, mentions
 * and phone numbers in SQLite, and wraps the key/value settings table with in-memory copies that
 * are loaded on first use. The static open inserts the authorization and own contact rows in one
 * transaction and binds the store to that contact's row id; openExisting rebuilds the same binding
 * from rows already stored. Server conversations go through saveConversations or
 * saveCreatedConversation into writeConversation, which merges the conversation row, maps talkers
 * to local contacts, writes participations, messages and mentions, then adjusts the summary, read
 * state and notifications. Multi-table writes run inside a transaction that commits only after
 * setTransactionSuccessful, so an exception rolls back every step. The setting setters update the
 * cached field and the table together, so later getters can skip the database.
 */
package app.cache.query;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prividor.android.R;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.Mention;
import com.prividor.android.api.Message;
import com.prividor.android.api.Mqtt;
import com.prividor.android.api.Participation;
import com.prividor.android.api.SalesforceAccount;
import com.prividor.android.api.SalesforceObject;
import com.prividor.android.api.Status;
import com.prividor.android.api.Talker;
import com.prividor.android.api.Typing;
import com.prividor.android.api.config.VideoCall;
import com.prividor.android.calling.voip.GroupCallSettings;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.contacts.ContactResolver;
import com.prividor.android.notifications.NotificationHelper;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.ArrayUtils;
import app.core.util.CollectionUtils;
import app.core.util.Lists;
import app.core.util.MapFactory;
import app.core.util.Preconditions;
import app.core.util.StringUtils;
import app.database.tables.AuthorizationTable;
import app.database.tables.ContactTable;
import app.database.tables.ConversationTable;
import app.database.tables.KeyValueTable;
import app.database.tables.MentionTable;
import app.database.tables.MessageTable;
import app.database.tables.ParticipationTable;
import app.database.tables.PhoneNumberTable;
import app.realtime.presence.MqttConfigChangedEvent;
import app.media.failure.SalesforceAccountResult;
import app.model2.AuthorizationInfo;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.model2.ParticipationInfo;
import app.model2.PhoneNumberInfo;
import app.model2.SendResult;
import app.util.PrimitiveUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Per-account store for conversations, contacts, messages and participations,
 * plus the account settings kept in the key/value table.
 */
public class ConversationStore extends DatabaseAccessor
{
	/**
	 * Tag passed to every Log and AppLogger call in this class.
	 */
	private static final String logTag;

	static
	{
		logTag = "";
	}

	/**
	 * Each xLoaded flag below records whether its paired field already holds the value read from
	 * settings, so a stored null, zero or false is not read again on every call. Setters set the
	 * flag as well, since they already know the value they wrote.
	 */
	private boolean salesforceCacheLoaded;
	private long peerTimeoutMs;
	private boolean peerTimeoutLoaded;
	private long typingHeartbeatMs;
	private boolean typingHeartbeatLoaded;
	private String mqttHost;
	private boolean mqttHostLoaded;
	private Integer mqttPort;
	private boolean mqttPortLoaded;
	private Long mqttKeepAliveInterval;
	private boolean mqttKeepAliveLoaded;
	private Long mqttRetryBaseSleep;
	private boolean mqttRetryBaseSleepLoaded;
	private Long mqttRetryMaxSleep;
	private boolean mqttRetryMaxSleepLoaded;
	private Boolean mqttCleanSession;
	private boolean mqttCleanSessionLoaded;
	private Long mqttSecondsSinceEpoch;
	private boolean mqttSecondsSinceEpochLoaded;
	private String twilioConversationsToken;
	private boolean twilioConversationsTokenLoaded;
	private boolean cameraPermission;
	private boolean cameraPermissionLoaded;
	private boolean stillCameraPermission;
	private boolean stillCameraPermissionLoaded;
	private boolean locationPermission;
	private boolean locationPermissionLoaded;
	private boolean audioRecordingPermission;
	private boolean audioRecordingPermissionLoaded;
	private boolean calendarPermission;
	private boolean calendarPermissionLoaded;
	private boolean contactsPermission;
	private boolean contactsPermissionLoaded;
	private boolean callPhonePermission;
	private boolean callPhonePermissionLoaded;
	/**
	 * Cached own contact. clearCurrentContactIfMatches drops it when a batch write touches the own
	 * row, and getCurrentContact reloads it on the next call.
	 */
	private Contact currentContact;
	private boolean storagePermission;
	/**
	 * Parsed from the favoriteContactIds string on first use; null means not loaded yet, not an
	 * empty list.
	 */
	private long[] favoriteContactIds;
	private boolean storagePermissionLoaded;
	private long[] favoriteRemoteConversationIds;
	/**
	 * When non-null, getDomain returns this instead of the domain of the authorization address. It
	 * is kept only in memory, and setDomainOverride maps empty input to null.
	 */
	private String domainOverride;
	private boolean voiceAssistPermission;
	private int inviteBannerStatus;
	private boolean voiceAssistPermissionLoaded;
	private boolean inviteBannerStatusLoaded;
	private String selectedGroupPhoneNumber;
	private boolean selectedGroupPhoneNumberLoaded;
	private String twilioVoipCallToken;
	private boolean twilioVoipCallTokenLoaded;
	private Boolean trackFcmMessages;
	private String salesforceAccount;
	private Boolean salesforceAccountDetachable;
	private boolean salesforceAccountLoaded;
	private long salesforceCacheTimestamp;

	/**
	 * For these boxed caches, null means the value has not been read from settings yet, so no
	 * separate loaded flag is needed.
	 */
	private Boolean ratingReminderPermission = null;
	private Boolean personalEmailDomainFlag = null;
	private Boolean highSecurityDomain = null;
	private String phoneNumber = null;
	private String subscription = null;
	private Boolean conversationSharingDisabled = null;
	private Long domainMessageRetentionPeriod = null;
	private Long maxMessageEditPeriod = null;

	/**
	 * Key/value table wrapper on the same database helper as the other tables; the cached fields
	 * above are copies of its entries.
	 */
	private final KeyValueStore settings;
	private final Context context;
	private final String emailAddress;
	private final String emailDomain;
	/**
	 * Replaced and persisted by setAuthorization. emailAddress and emailDomain are not recomputed
	 * when that happens.
	 */
	private AuthorizationInfo account;
	/**
	 * Local row id of the signed-in user's contact. It excludes self from contact queries, selects
	 * the own participation and marks which messages are outgoing.
	 */
	private final long ownContactId;

	/**
	 * Private, so callers must use open or openExisting; those methods supply the own contact id
	 * that was inserted or found in the database.
	 */
	private ConversationStore(Context context, CacheDatabaseHelper dbHelper, AuthorizationInfo authorization, long currentContactId)
	{
		super(dbHelper);

		this.settings = new KeyValueStore(dbHelper);
		// Keeps the application context rather than the caller's, so the store never holds on to a
		// short-lived context such as an activity.
		this.context = context.getApplicationContext();
		this.emailAddress = authorization.getAddress();
		// Derived once from the address at construction. guessAddress and the contact writes use
		// it as the own domain.
		this.emailDomain = Contact.domainOf(this.emailAddress);
		this.account = authorization;
		this.ownContactId = currentContactId;
	}

	// region queries

	private ContactTable.ContactQuery contactQuery()
	{
		// Base for findContact, the talker and email lookups, countContactsByAddress and the
		// one-to-one fallback in findExistingConversation, so changing it affects all of them.
		return ContactTable.ContactQuery.ACTIVE_ONLY;
	}

	private ContactTable.ContactQuery emailQuery()
	{
		// Base for otherContactsQuery, so every search and favorites lookup built on that method
		// starts from DEFAULT.
		return ContactTable.ContactQuery.DEFAULT;
	}

	private ContactTable.ContactQuery phoneQuery()
	{
		// Base for getContactById and findContactByAddress. getContactById therefore uses DEFAULT,
		// while findContact uses the ACTIVE_ONLY base.
		return ContactTable.ContactQuery.DEFAULT;
	}

	private ContactTable.ContactQuery conversationQuery()
	{
		// Base for findContactsByIdsList and getContactAddresses.
		return ContactTable.ContactQuery.ACTIVE;
	}

	public MessageTable.MessageQuery messageQuery()
	{
		return MessageTable.MessageQuery.base;
	}

	public MessageTable.MessageQuery allMessagesQuery()
	{
		// Returns the same base as messageQuery; only hasPendingMessages calls it.
		return MessageTable.MessageQuery.base;
	}

	public ParticipationTable.ParticipationQuery participationQuery()
	{
		return ParticipationTable.ParticipationQuery.base;
	}

	public ConversationTable.ConversationQuery conversationTableQuery()
	{
		return ConversationTable.ConversationQuery.INSTANCE;
	}

	public ContactTable.ContactQuery otherContactsQuery()
	{
		// Removes the own contact row, so searches and address lookups never return the signed-in
		// user.
		return emailQuery().whereIdNotIn(ownContactId);
	}

	public ContactTable.ContactQuery getNewContactsQuery()
	{
		// Adds the deactivated filter and then a directory-version filter, whose value comes from
		// getLatestConversationId (the table's maximum directory version).
		return otherContactsQuery().excludeDeactivated().byDirectoryVersion(getLatestConversationId());
	}

	public KeyValueStore getSettings()
	{
		return settings;
	}

	// endregion

	public static ConversationStore open(Context context, AuthorizationInfo authorization, Contact currentContact)
	{
		// The helper is looked up by the contact's address, and its writable database is used for
		// the inserts below.
		CacheDatabaseHelper dbHelper = CacheDatabaseHelper.getInstance(context, currentContact.getAddress());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// All three steps share one transaction. If any of them throws, endTransaction rolls back
		// both inserts and the exception propagates before a store is built.
		db.beginTransaction();
		long currentContactId;
		AuthorizationInfo dbAuth;
		try
		{
			// insert the authorization row and the current contact, then read the authorization back
			AuthorizationTable.insertAuthorization(db, authorization);
			// The returned row id becomes ownContactId for the life of the store.
			currentContactId = ContactTable.insertContact(db, currentContact, currentContact.getDomain());
			// The authorization is read back from the table rather than taken from the argument,
			// so the store holds what was actually stored.
			dbAuth = AuthorizationTable.AuthorizationQuery.DEFAULT.query(db).readFirst();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return new ConversationStore(context, dbHelper, dbAuth, currentContactId);
	}

	public static ConversationStore openExisting(Context context, CacheDatabaseHelper dbHelper)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Requires an authorization row to exist already. The own contact id is then looked up by
		// that authorization's address instead of being passed in.
		AuthorizationInfo authorization = AuthorizationTable.getCurrentAuthorization(db);
		long currentContactId = ContactTable.getIdByEmail(db, authorization.getAddress());
		return new ConversationStore(context, dbHelper, authorization, currentContactId);
	}

	// region mqtt

	private void clearMqttConfig()
	{
		// Reset back to default values
		setMqttHost(null);
		// Each setter writes null to its cached field and to settings and marks the field loaded,
		// so getMqtt then returns an all-null config without another read.
		setMqttPort((Integer) null);
		setMqttKeepAliveInterval((Long) null);
		setMqttRetryBaseSleep((Long) null);
		setMqttRetryMaxSleep((Long) null);
		setMqttCleanSession((Boolean) null);
		setMqttSecondsSinceEpoch((Long) null);
	}

	private Boolean getMqttCleanSession()
	{
		// The first call reads settings once. After that the cached value is returned even when it
		// is null, until a setter replaces it.
		if(!mqttCleanSessionLoaded)
		{
			mqttCleanSession = settings.getBoolean("com.prividor.android.realtime.mqtt.MQTT_CLEAN_SESSION");
			mqttCleanSessionLoaded = true;
		}

		return mqttCleanSession;
	}

	private void setMqttCleanSession(Boolean value)
	{
		// The cache, the loaded flag and the table are updated together. A null value is handed to
		// putPairs as it is.
		mqttCleanSession = value;
		mqttCleanSessionLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_CLEAN_SESSION", value);
	}

	private Long getMqttRetryBaseSleep()
	{
		if(!mqttRetryBaseSleepLoaded)
		{
			mqttRetryBaseSleep = settings.getLong("com.prividor.android.realtime.mqtt.MQTT_CONNECTION_RETRY_BASE_SLEEP");
			mqttRetryBaseSleepLoaded = true;
		}

		return mqttRetryBaseSleep;
	}

	private void setMqttRetryBaseSleep(Long value)
	{
		mqttRetryBaseSleep = value;
		mqttRetryBaseSleepLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_CONNECTION_RETRY_BASE_SLEEP", value);
	}

	private Long getMqttRetryMaxSleep()
	{
		if(!mqttRetryMaxSleepLoaded)
		{
			mqttRetryMaxSleep = settings.getLong("com.prividor.android.realtime.mqtt.MQTT_CONNECTION_RETRY_MAX_SLEEP");
			mqttRetryMaxSleepLoaded = true;
		}

		return mqttRetryMaxSleep;
	}

	private void setMqttRetryMaxSleep(Long value)
	{
		mqttRetryMaxSleep = value;
		mqttRetryMaxSleepLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_CONNECTION_RETRY_MAX_SLEEP", value);
	}

	private String getMqttHost()
	{
		if(!mqttHostLoaded)
		{
			mqttHost = settings.getString("com.prividor.android.realtime.mqtt.MQTT_HOST");
			mqttHostLoaded = true;
		}

		return mqttHost;
	}

	private void setMqttHost(String value)
	{
		mqttHost = value;
		mqttHostLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_HOST", value);
	}

	private Long getMqttKeepAliveInterval()
	{
		if(!mqttKeepAliveLoaded)
		{
			mqttKeepAliveInterval = settings.getLong("com.prividor.android.realtime.mqtt.MQTT_KEEP_ALIVE_INTERVAL");
			mqttKeepAliveLoaded = true;
		}

		return mqttKeepAliveInterval;
	}

	private void setMqttKeepAliveInterval(Long value)
	{
		mqttKeepAliveInterval = value;
		mqttKeepAliveLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_KEEP_ALIVE_INTERVAL", value);
	}

	private Integer getMqttPort()
	{
		if(!mqttPortLoaded)
		{
			mqttPort = settings.getInt("com.prividor.android.realtime.mqtt.MQTT_PORT");
			mqttPortLoaded = true;
		}

		return mqttPort;
	}

	private void setMqttPort(Integer value)
	{
		mqttPort = value;
		mqttPortLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_PORT", value);
	}

	private Long getMqttSecondsSinceEpoch()
	{
		if(!mqttSecondsSinceEpochLoaded)
		{
			mqttSecondsSinceEpoch = settings.getLong("com.prividor.android.realtime.mqtt.MQTT_SECONDS_SINCE_EPOCH");
			mqttSecondsSinceEpochLoaded = true;
		}

		return mqttSecondsSinceEpoch;
	}

	private void setMqttSecondsSinceEpoch(Long value)
	{
		mqttSecondsSinceEpoch = value;
		mqttSecondsSinceEpochLoaded = true;
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_SECONDS_SINCE_EPOCH", value);
	}

	public synchronized Mqtt getMqtt()
	{
		// Synchronized like setMqttConfig, so a reader on another thread waits instead of
		// assembling a config from a mix of old and new fields. The argument order must match the
		// Mqtt constructor.
		return new Mqtt(getMqttHost(), getMqttPort(), getMqttKeepAliveInterval(), getMqttRetryBaseSleep(),
				getMqttRetryMaxSleep(), getMqttCleanSession(), getMqttSecondsSinceEpoch());
	}

	/** The password set in the debug console, else the account's access token. */
	public String getMqttPassword()
	{
		// A password saved with setMqttPassword takes precedence. Without one, the access token of
		// the current authorization is used, so the result follows setAuthorization.
		String password = settings.getString("com.prividor.android.realtime.mqtt.MQTT_PASSWORD");
		return password != null ? password : getAccount().getAccessToken();
	}

	public void setMqttPassword(String password)
	{
		settings.putPairs("com.prividor.android.realtime.mqtt.MQTT_PASSWORD", password);
	}

	protected boolean isMqttConfigEmpty()
	{
		// Zero and false count as empty, just like null. For example, port 0 with everything else
		// null is still an empty config.
		return getMqttHost() == null && (getMqttPort() == null || getMqttPort().intValue() == 0)
				&& (getMqttKeepAliveInterval() == null || getMqttKeepAliveInterval().longValue() == 0L)
				&& (getMqttRetryBaseSleep() == null || getMqttRetryBaseSleep().longValue() == 0L)
				&& (getMqttRetryMaxSleep() == null || getMqttRetryMaxSleep().longValue() == 0L)
				&& (getMqttCleanSession() == null || !getMqttCleanSession())
				&& (getMqttSecondsSinceEpoch() == null || getMqttSecondsSinceEpoch().longValue() == 0L);
	}

	private boolean isValidHost(String host)
	{
		// Requires at least three characters. For example, "ab" fails, and setMqttConfig then
		// stores the host as null.
		return !StringUtils.isEmpty(host) && host.length() > 2;
	}

	public synchronized void setMqttConfig(Mqtt mqtt)
	{
		// With nothing stored and nothing incoming, no key is rewritten and no change event fires.
		if (isMqttConfigEmpty() && mqtt == null)
		{
			return;
		}
		Mqtt current = getMqtt();
		// Mqtt.equals decides this. hasMqttChanged compares only host, port, keep-alive and clean
		// session, so a config that differs only in retry sleeps or epoch seconds is saved below
		// without notifying anyone.
		if (current.equals(mqtt))
		{
			return;
		}
		// This must be computed before any setter runs; afterwards the stored config would already
		// match the new one.
		boolean changed = hasMqttChanged(current, mqtt);
		if (mqtt != null)
		{
			if (isValidHost(mqtt.getHost()))
			{
				// The host is stored only if it passes isValidHost; otherwise null is stored. All
				// other fields are copied as given, including nulls.
				setMqttHost(mqtt.getHost());
			}
			else
			{
				setMqttHost(null);
			}
			setMqttPort(mqtt.getPort());
			setMqttKeepAliveInterval(mqtt.getKeepAliveInterval());
			setMqttRetryBaseSleep(mqtt.getConnectionRetryBaseSleep());
			setMqttRetryMaxSleep(mqtt.getConnectionRetryMaxSleep());
			setMqttCleanSession(mqtt.getCleanSession());
			setMqttSecondsSinceEpoch(mqtt.getSecondsSinceEpoch());
		}
		else
		{
			// A null config resets every key, and the change is still announced because
			// hasMqttChanged reports null as changed.
			clearMqttConfig();
		}
		if (changed)
		{
			// The real-time client is told first, then a MqttConfigChangedEvent is posted. Both go
			// through the AccountManager singleton.
			AccountManager.getInstance().getRealTimeClient().onConfigChange();
			AccountManager.getInstance().getEventBus().post(new MqttConfigChangedEvent());
		}
	}

	/**
	 * Compares host, port, keep-alive interval and clean-session flag.
	 */
	public synchronized boolean hasMqttChanged(Mqtt current, Mqtt updated)
	{
		// A null update always counts as a change, so clearing the config notifies listeners.
		if (updated == null)
		{
			return true;
		}
		// Each check is a null-aware equality. For example, a current port of 1883 against an
		// updated port of null counts as changed, and two nulls count as equal.
		if (current.getHost() != null ? !current.getHost().equals(updated.getHost()) : updated.getHost() != null)
		{
			return true;
		}
		if (current.getPort() != null ? !current.getPort().equals(updated.getPort()) : updated.getPort() != null)
		{
			return true;
		}
		if (current.getKeepAliveInterval() != null ? !current.getKeepAliveInterval().equals(updated.getKeepAliveInterval())
				: updated.getKeepAliveInterval() != null)
		{
			return true;
		}
		if (current.getCleanSession() != null ? !current.getCleanSession().equals(updated.getCleanSession())
				: updated.getCleanSession() != null)
		{
			return true;
		}
		return false;
	}

	// endregion

	// region typing

	private long getTypingHeartbeatMs()
	{
		if(!typingHeartbeatLoaded)
		{
			// Same load-once pattern as the MQTT getters, except the field is a primitive and
			// cannot hold null.
			typingHeartbeatMs = settings.getLong("com.prividor.android.realtime.typing.HEARTBEAT");
			typingHeartbeatLoaded = true;
		}

		return typingHeartbeatMs;
	}

	private void setTypingHeartbeat(long value)
	{
		typingHeartbeatMs = value;
		typingHeartbeatLoaded = true;
		settings.putPairs("com.prividor.android.realtime.typing.HEARTBEAT", Long.valueOf(value));
	}

	private long getPeerTimeoutMs()
	{
		if(!peerTimeoutLoaded)
		{
			peerTimeoutMs = settings.getLong("com.prividor.android.realtime.typing.PEER_TIMEOUT");
			peerTimeoutLoaded = true;
		}

		return peerTimeoutMs;
	}

	private void setPeerTimeoutMs(long value)
	{
		peerTimeoutMs = value;
		peerTimeoutLoaded = true;
		settings.putPairs("com.prividor.android.realtime.typing.PEER_TIMEOUT", Long.valueOf(value));
	}

	private void resetTypingState()
	{
		// Zeroes both values, which isTypingConfigEmpty then reports as empty.
		this.setPeerTimeoutMs(0L);
		this.setTypingHeartbeat(0L);
	}

	public synchronized Typing getTypingState()
	{
		// The peer timeout goes first and the client heartbeat second, matching the order
		// setTyping reads them back.
		return new Typing(Long.valueOf(getPeerTimeoutMs()), Long.valueOf(getTypingHeartbeatMs()));
	}

	protected boolean isTypingConfigEmpty()
	{
		return getPeerTimeoutMs() == 0L && getTypingHeartbeatMs() == 0L;
	}

	public synchronized void setTyping(Typing typing)
	{
		// Same early exits as setMqttConfig: nothing stored and nothing incoming, or an equal
		// Typing, writes nothing. There is no change event for typing.
		if (isTypingConfigEmpty() && typing == null)
		{
			return;
		}
		if (getTypingState().equals(typing))
		{
			return;
		}
		if (typing != null)
		{
			// Both getters are unboxed, so the incoming Typing must carry non-null values.
			setPeerTimeoutMs(typing.getPeerTimeoutMs().longValue());
			setTypingHeartbeat(typing.getClientHeartbeatMs().longValue());
		}
		else
		{
			resetTypingState();
		}
	}

	// endregion

	// region account

	public AuthorizationInfo getAccount()
	{
		return account;
	}

	public void setAuthorization(AuthorizationInfo account)
	{
		// The in-memory field is updated before the table row. getMqttPassword and
		// getQualifiedAddress read the new value right away.
		this.account = account;
		AuthorizationTable.updateAuthorization(getWritableDatabase(), account);
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public String getEmailDomain()
	{
		return emailDomain;
	}

	public long getOwnContactId()
	{
		return ownContactId;
	}

	public String getQualifiedAddress()
	{
		AuthorizationInfo auth = getAccount();
		String address = getEmailAddress();
		if (auth != null && Contact.domainOf(auth.getAddress()) != null && !StringUtils.isEmpty(address))
		{
			return address + ":" + Contact.domainOf(auth.getAddress());
		}
		return null;
	}

	public String getDomain()
	{
		// A non-null override from setDomainOverride always wins over the authorization's domain.
		String override = this.domainOverride;
		if (override != null)
		{
			return override;
		}
		AuthorizationInfo auth = getAccount();
		if (auth != null && Contact.domainOf(auth.getAddress()) != null)
		{
			return Contact.domainOf(auth.getAddress());
		}
		return null;
	}

	public void setDomainOverride(String domain)
	{
		if (StringUtils.isEmpty(domain))
		{
			this.domainOverride = null;
		}
		else
		{
			this.domainOverride = domain;
		}
	}

	public SQLiteDatabase getDatabase()
	{
		return getReadableDatabase();
	}

	public void close()
	{
		// The inherited closed flag is set before the helper closes.
		closed = true;
		helper.close();
	}

	/** Closes the store and deletes its database, as signing out does. */
	public void destroy()
	{
		// Only the closed flag is set before CacheDatabaseHelper.deleteDatabase removes the file.
		closed = true;
		CacheDatabaseHelper.deleteDatabase(context);
	}

	// endregion

	// region current contact

	private void clearCurrentContactIfMatches(long currentContactId)
	{
		// Only the own row matters here, because currentContact caches nothing else.
		if (currentContactId == ownContactId)
		{
			currentContact = null;
		}
	}

	public Contact getCurrentContact()
	{
		// While null, every call queries again through getContactById, which uses the DEFAULT base
		// query.
		if (currentContact == null)
		{
			currentContact = getContactById(ownContactId);
		}
		return currentContact;
	}

	public void setName(String firstName, String lastName)
	{
		SQLiteDatabase database = getWritableDatabase();
		// The read, rebuild and update of the own contact share one transaction. The cache is
		// replaced only after setTransactionSuccessful, so a failed update leaves the old cached
		// contact.
		database.beginTransaction();
		try
		{
			Contact.ContactBuilder builder = getContactById(ownContactId).toBuilder();
			builder.setFirstName(firstName);
			builder.setLastName(lastName);
			Contact updated = builder.build();
			ContactTable.updateContact(database, updated, getEmailDomain());
			database.setTransactionSuccessful();
			currentContact = updated;
		}
		finally
		{
			database.endTransaction();
		}
	}

	public void updateConversationStatus(Status status)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			// Same read-modify-write as setName, changing only the status.
			Contact.ContactBuilder builder = getContactById(ownContactId).toBuilder();
			builder.setStatus(status);
			Contact updated = builder.build();
			ContactTable.updateContact(database, updated, getEmailDomain());
			database.setTransactionSuccessful();
			currentContact = updated;
		}
		finally
		{
			database.endTransaction();
		}
	}

	// endregion

	// region settings

	private long getFirstLaunchTimestamp()
	{
		// Zero means no launch has been recorded yet; recordFirstLaunch relies on this.
		return this.settings.getLong("firstLaunchTimestamp");
	}

	public void recordFirstLaunch()
	{
		// Only the first call records a time. Any stored nonzero timestamp is kept, so repeated
		// launches don't move it.
		if (getFirstLaunchTimestamp() != 0L)
		{
			return;
		}
		settings.putPairs("firstLaunchTimestamp", Long.valueOf(DateTime.now().getMillis()));
	}

	public long getDaysSinceFirstLaunch()
	{
		long elapsed = DateTime.now().getMillis() - getFirstLaunchTimestamp();
		// toDays truncates. For example, 36 hours elapsed gives 1, and the invite banner code
		// needs more than 1 before it moves to status 4.
		return TimeUnit.MILLISECONDS.toDays(elapsed);
	}

	public long getNextMeetingId()
	{
		return this.settings.getLong("nextMeetingId");
	}

	public void setNextMeetingId(long nextMeetingId)
	{
		// A new meeting id also clears the dismissed flag, so getInviteBannerStatus returns 9
		// again until setNextMeetingDismissed is called.
		settings.putPairs("nextMeetingId", Long.valueOf(nextMeetingId));
		settings.putPairs("nextMeetingDismissed", Boolean.valueOf(false));
	}

	public boolean isNextMeetingDismissed()
	{
		return settings.getBoolean("nextMeetingDismissed");
	}

	public void setNextMeetingDismissed()
	{
		settings.putPairs("nextMeetingDismissed", Boolean.valueOf(true));
	}

	public boolean isNextMeetingFeatureDisabled()
	{
		return settings.getBoolean("nextMeetingFeatureDisabled");
	}

	public void setMeetingFeatureDisabled()
	{
		settings.putPairs("nextMeetingFeatureDisabled", Boolean.valueOf(true));
	}

	public void enableNextMeetingFeature()
	{
		settings.putPairs("nextMeetingFeatureDisabled", Boolean.valueOf(false));
	}

	public boolean isNextMeetingNueViewed()
	{
		return settings.getBoolean("nextMeetingNueViewed");
	}

	public void markNextMeetingNueViewed()
	{
		settings.putPairs("nextMeetingNueViewed", Boolean.valueOf(true));
	}

	public String getPhoneNumber()
	{
		// A null value is read from settings again on every call, so an unset number costs a query
		// each time.
		if (phoneNumber == null)
		{
			phoneNumber = settings.getString("phoneNumber");
		}
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
		settings.putPairs("phoneNumber", phoneNumber);
	}

	public String getSubscription()
	{
		if (subscription == null)
		{
			subscription = settings.getString("subscription");
		}
		return subscription;
	}

	public void setSubscription(String subscription)
	{
		this.subscription = subscription;
		settings.putPairs("subscription", subscription);
	}

	public boolean isRatingReminderEnabled()
	{
		// Loaded on first use and unboxed on return. The setter accepts a Boolean that goes
		// straight into the cache.
		if (null == ratingReminderPermission)
		{
			ratingReminderPermission = settings.getBoolean("ratingReminderPermission");
		}
		return ratingReminderPermission;
	}

	public void setRatingReminderPermission(Boolean enabled)
	{
		this.ratingReminderPermission = enabled;
		settings.putPairs("ratingReminderPermission", enabled);
	}

	public boolean isInviteBannerDue()
	{
		// Due when the flag returned by isRatingReminderEnabled is set and the stored eligibility
		// time is not in the future. getInviteBannerStatus uses this to move status 6 to 7.
		return isRatingReminderEnabled() && getNextEligibleBannerTime() <= System.currentTimeMillis();
	}

	public boolean isPersonalEmailDomain()
	{
		if (personalEmailDomainFlag == null)
		{
			personalEmailDomainFlag = settings.getBoolean("personalEmailDomainFlag");
		}
		return personalEmailDomainFlag;
	}

	public void setPersonalEmailDomain(boolean enabled)
	{
		personalEmailDomainFlag = enabled;
		settings.putPairs("personalEmailDomainFlag", personalEmailDomainFlag);
	}

	public boolean isHighSecurityDomain()
	{
		if (highSecurityDomain == null)
		{
			highSecurityDomain = settings.getBoolean("highSecurityDomain");
		}
		return highSecurityDomain;
	}

	public void setHighSecurityDomain(boolean enabled)
	{
		highSecurityDomain = enabled;
		settings.putPairs("highSecurityDomain", highSecurityDomain);
	}

	public boolean shouldTrackPushes()
	{
		if (trackFcmMessages == null)
		{
			trackFcmMessages = settings.getBoolean("com.prividor.android.notifications.TRACK_FCM_MESSAGES");
		}
		return trackFcmMessages;
	}

	public void setTrackFcmMessages(boolean enabled)
	{
		trackFcmMessages = enabled;
		settings.putPairs("com.prividor.android.notifications.TRACK_FCM_MESSAGES", trackFcmMessages);
	}

	public boolean isConversationSharingDisabled()
	{
		if (conversationSharingDisabled == null)
		{
			conversationSharingDisabled = settings.getBoolean("disableConversationSharingPermission");
		}
		return conversationSharingDisabled;
	}

	public void setConversationSharingDisabled(Boolean disabled)
	{
		this.conversationSharingDisabled = disabled;
		settings.putPairs("disableConversationSharingPermission", disabled);
	}

	public long getDomainMessageRetentionPeriod()
	{
		if (domainMessageRetentionPeriod == null)
		{
			// Defaults to -1 when unset. deleteExpiredMessages treats any value above -1 as a
			// retention period in seconds.
			domainMessageRetentionPeriod = settings.getLong("domainMessageRetentionPeriod", -1L);
		}
		return domainMessageRetentionPeriod;
	}

	public void setDomainMessageRetentionPeriod(long ms)
	{
		this.domainMessageRetentionPeriod = ms;
		this.settings.putPairs("domainMessageRetentionPeriod", this.domainMessageRetentionPeriod);
	}

	public long getMaxMessageEditPeriod()
	{
		if (maxMessageEditPeriod == null)
		{
			// Defaults to -1 when unset, like the retention period above.
			maxMessageEditPeriod = settings.getLong("maxMessageEditPeriod", -1L);
		}
		return maxMessageEditPeriod;
	}

	public void setMaxMessageEditPeriod(long ms)
	{
		this.maxMessageEditPeriod = ms;
		this.settings.putPairs("maxMessageEditPeriod", this.maxMessageEditPeriod);
	}

	public long getNextEligibleBannerTime()
	{
		return this.settings.getLong("nextEligibleBannerTime");
	}

	public void setNextEligibleBannerTime(long nextEligibleBannerTime)
	{
		settings.putPairs("nextEligibleBannerTime", Long.valueOf(nextEligibleBannerTime));
	}

	public int getInviteBannerStatusValue()
	{
		// Returns the cached raw status without the promotions that getInviteBannerStatus applies.
		if (!inviteBannerStatusLoaded)
		{
			inviteBannerStatus = settings.getInt("inviteBannerStatus");
			inviteBannerStatusLoaded = true;
		}
		return inviteBannerStatus;
	}

	public void setInviteBannerStatus(int status)
	{
		// Writes only when the value differs or nothing has been loaded, so repeated calls with
		// the same status skip the database.
		if (inviteBannerStatus != status || !inviteBannerStatusLoaded)
		{
			inviteBannerStatus = status;
			inviteBannerStatusLoaded = true;
			settings.putPairs("inviteBannerStatus", Integer.valueOf(status));
		}
	}

	/**
	 * Returns the invite banner status, moving it forward when its stored value is stale:
	 * 9 while an undismissed next meeting exists, 0 becomes 6 or 4, and 6 becomes 7 once due.
	 */
	public int getInviteBannerStatus()
	{
		// A pending, undismissed next meeting overrides every stored status and is never saved.
		// Once setNextMeetingDismissed runs, the stored status applies again.
		if (getNextMeetingId() != 0L && !isNextMeetingDismissed())
		{
			return 9;
		}
		// Reads settings directly instead of the cached field; setInviteBannerStatus keeps the two
		// in step.
		int status = settings.getInt("inviteBannerStatus");
		if (status == 0)
		{
			// For example, stored 0 with at least one contact whose invitation state is nonzero
			// saves 6. If there is no such contact but more than one full day has passed since
			// first launch, it saves 4; otherwise it stays 0.
			if (countContacts(ContactTable.ContactQuery.DEFAULT.whereNotEquals(ContactTable.InvitationColumns.STATE, 0L)) > 0)
			{
				setInviteBannerStatus(6);
				status = 6;
			}
			else if (getDaysSinceFirstLaunch() > 1L)
			{
				setInviteBannerStatus(4);
				status = 4;
			}
		}
		// The check runs after the 0 case, so a status promoted to 6 above can become 7 in the
		// same call once isInviteBannerDue holds.
		if (status == 6 && isInviteBannerDue())
		{
			setInviteBannerStatus(7);
			status = 7;
		}
		return status;
	}

	public void raiseInviteBannerStatusTo6()
	{
		// Compares against the raw cached value, so the meeting override and promotions in
		// getInviteBannerStatus play no part here.
		if (getInviteBannerStatusValue() < 6)
		{
			setInviteBannerStatus(6);
		}
	}

	public void raiseInviteBannerStatusTo5()
	{
		// Uses getInviteBannerStatus, which may promote and save first. While a meeting is
		// pending, it returns 9, which is not below 5, so nothing is written.
		if (getInviteBannerStatus() < 5)
		{
			setInviteBannerStatus(5);
		}
	}

	public void setBannerStatus10()
	{
		setInviteBannerStatus(10);
	}

	public void raiseInviteBannerStatusTo8()
	{
		// Same as the method above, with threshold 8. A pending meeting's 9 also blocks this
		// write.
		if (getInviteBannerStatus() < 8)
		{
			setInviteBannerStatus(8);
		}
	}

	public void scheduleBannerDelay()
	{
		// 28 days
		setNextEligibleBannerTime(System.currentTimeMillis() + 2419200000L);
		setInviteBannerStatus(6);
	}

	// endregion

	// region salesforce

	public String getSalesforceAccount()
	{
		if (!salesforceAccountLoaded)
		{
			// The name is loaded once; a null name stays cached as null.
			salesforceAccount = settings.getString("salesforceAccount");
			salesforceAccountLoaded = true;
		}
		return salesforceAccount;
	}

	public boolean isSalesforceAccountDetachable()
	{
		if (!salesforceAccountLoaded)
		{
			// The detachable flag is read from settings only while the name has not been loaded.
			// After setSalesforceAccount runs, the field set there is used, and null is reported
			// as false.
			this.salesforceAccountDetachable = settings.getBoolean("salesforceAccountDetachable");
		}
		Boolean detachable = this.salesforceAccountDetachable;
		return detachable == null ? false : detachable.booleanValue();
	}

	public void setSalesforceAccount(SalesforceAccount salesforce)
	{
		// A null account stores a null name. A missing account or a missing server flag is stored
		// as detachable.
		salesforceAccount = salesforce == null ? null : salesforce.getUsername();
		salesforceAccountDetachable = salesforce != null && salesforce.getDetachable() != null
				? salesforce.getDetachable().booleanValue() : true;
		salesforceAccountLoaded = true;
		settings.putPairs("salesforceAccount", salesforceAccount);
		settings.putPairs("salesforceAccountDetachable", salesforceAccountDetachable);
		// The cache timestamp is reset to zero and an account result event with null is posted
		// after both keys are written.
		setSalesforceCacheTimestamp(0L);
		AccountManager.getInstance().getEventBus().post(new SalesforceAccountResult(null));
	}

	public long getSalesforceCacheTimestampValue()
	{
		if(!salesforceCacheLoaded)
		{
			// Same load-once pattern as the other timestamp settings.
			salesforceCacheTimestamp = settings.getLong("com.prividor.android.salesforce.SALESFORCE_CACHE_TIMESTAMP");
			salesforceCacheLoaded = true;
		}

		return salesforceCacheTimestamp;
	}

	public void setSalesforceCacheTimestamp(long timestamp)
	{
		salesforceCacheTimestamp = timestamp;
		salesforceCacheLoaded = true;
		settings.putPairs("com.prividor.android.salesforce.SALESFORCE_CACHE_TIMESTAMP", Long.valueOf(timestamp));
	}

	public void onSalesforceObjectsChanged(List<SalesforceObject> objects)
	{
	}

	// endregion

	// region calling

	public String getTwilioConversationsToken()
	{
		if(!twilioConversationsTokenLoaded)
		{
			// Loaded once; setVideoCallSettings is the only caller of the matching setter.
			twilioConversationsToken = settings.getString("com.prividor.android.voip.twilio_conversations_token");
			twilioConversationsTokenLoaded = true;
		}

		return twilioConversationsToken;
	}

	private void setTwilioConversationsToken(String token)
	{
		twilioConversationsToken = token;
		twilioConversationsTokenLoaded = true;
		settings.putPairs("com.prividor.android.voip.twilio_conversations_token", token);
	}

	public String getTwilioVoipCallToken()
	{
		if(!twilioVoipCallTokenLoaded)
		{
			twilioVoipCallToken = settings.getString("com.prividor.android.api.TWILIO_VOIP_CALL_TOKEN");
			twilioVoipCallTokenLoaded = true;
		}

		return twilioVoipCallToken;
	}

	public void setTwilioVoipCallToken(String token)
	{
		// The cache and table are written first, then AccountManager is notified, so the new token
		// is already stored when the notification runs.
		twilioVoipCallToken = token;
		settings.putPairs("com.prividor.android.api.TWILIO_VOIP_CALL_TOKEN", token);
		AccountManager.getInstance().onVoipTokenChanged();
	}

	public synchronized void setVideoCallSettings(VideoCall call)
	{
		// A null video call config clears the stored token. A non-null one is logged at debug
		// level before its token is saved.
		if (call != null)
		{
			Log.d(logTag, "setVideoCallSettings " + call.toString());
			setTwilioConversationsToken(call.getTwilioToken());
		}
		else
		{
			setTwilioConversationsToken(null);
		}
	}

	public boolean isGroupCallEnabled()
	{
		// This setting lives in the GroupCallSettings singleton, not this store's table, so it
		// does not go through settings.
		return GroupCallSettings.getInstance().isVoipEnabled();
	}

	public void setGroupCallEnabled(boolean enabled)
	{
		GroupCallSettings.getInstance().setVoipEnabled(enabled);
	}

	public String getSelectedGroupPhoneNumber()
	{
		if (!selectedGroupPhoneNumberLoaded)
		{
			selectedGroupPhoneNumber = settings.getString("com.prividor.android.calling.SELECTED_GROUP_PHONE_NUMBER");
			selectedGroupPhoneNumberLoaded = true;
		}
		return selectedGroupPhoneNumber;
	}

	public void setSelectedGroupPhoneNumber(String number)
	{
		this.selectedGroupPhoneNumber = number;
		selectedGroupPhoneNumberLoaded = true;
		settings.putPairs("com.prividor.android.calling.SELECTED_GROUP_PHONE_NUMBER", number);
	}

	// endregion

	// region permissions

	public boolean isAudioRationaleShown()
	{
		if(!audioRecordingPermissionLoaded)
		{
			// Each of these flags comes from settings, not from the system permission state. The
			// matching setXRequested method stores it, and the cached copy then answers later
			// calls.
			audioRecordingPermission = settings.getBoolean("com.prividor.android.permissions.AUDIO_RECORDING");
			audioRecordingPermissionLoaded = true;
		}

		return audioRecordingPermission;
	}

	public void setAudioRequested(boolean permission)
	{
		audioRecordingPermission = permission;
		audioRecordingPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.AUDIO_RECORDING", Boolean.valueOf(permission));
	}

	public boolean isCalendarRationaleShown()
	{
		if(!calendarPermissionLoaded)
		{
			calendarPermission = settings.getBoolean("com.prividor.android.permissions.CALENDAR");
			calendarPermissionLoaded = true;
		}

		return calendarPermission;
	}

	public void setCalendarRequested(boolean permission)
	{
		calendarPermission = permission;
		calendarPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.CALENDAR", Boolean.valueOf(permission));
	}

	public boolean isCallPhoneRationaleShown()
	{
		if(!callPhonePermissionLoaded)
		{
			callPhonePermission = settings.getBoolean("com.prividor.android.permissions.CALL_PHONE");
			callPhonePermissionLoaded = true;
		}

		return callPhonePermission;
	}

	public void setCallPhoneRequested(boolean permission)
	{
		callPhonePermission = permission;
		callPhonePermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.CALL_PHONE", Boolean.valueOf(permission));
	}

	public boolean isCameraRationaleShown()
	{
		if(!cameraPermissionLoaded)
		{
			cameraPermission = settings.getBoolean("com.prividor.android.permissions.CAMERA");
			cameraPermissionLoaded = true;
		}

		return cameraPermission;
	}

	public void setCameraRequested(boolean permission)
	{
		cameraPermission = permission;
		cameraPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.CAMERA", Boolean.valueOf(permission));
	}

	public boolean isContactsRationaleShown()
	{
		if(!contactsPermissionLoaded)
		{
			contactsPermission = settings.getBoolean("com.prividor.android.permissions.CONTACTS");
			contactsPermissionLoaded = true;
		}

		return contactsPermission;
	}

	public void setContactsRequested(boolean permission)
	{
		contactsPermission = permission;
		contactsPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.CONTACTS", Boolean.valueOf(permission));
	}

	public boolean isLocationRationaleShown()
	{
		if(!locationPermissionLoaded)
		{
			locationPermission = settings.getBoolean("com.prividor.android.permissions.LOCATION");
			locationPermissionLoaded = true;
		}

		return locationPermission;
	}

	public void setLocationRequested(boolean permission)
	{
		locationPermission = permission;
		locationPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.LOCATION", Boolean.valueOf(permission));
	}

	public boolean isCameraStorageRationaleShown()
	{
		if(!stillCameraPermissionLoaded)
		{
			// Backed by the STILL_CAMERA key and paired with setCameraStorageRequested.
			stillCameraPermission = settings.getBoolean("com.prividor.android.permissions.STILL_CAMERA");
			stillCameraPermissionLoaded = true;
		}

		return stillCameraPermission;
	}

	public void setCameraStorageRequested(boolean permission)
	{
		stillCameraPermission = permission;
		stillCameraPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.STILL_CAMERA", Boolean.valueOf(permission));
	}

	public boolean isStorageRationaleShown()
	{
		if(!storagePermissionLoaded)
		{
			storagePermission = settings.getBoolean("com.prividor.android.permissions.STORAGE");
			storagePermissionLoaded = true;
		}

		return storagePermission;
	}

	public void setStorageRequested(boolean permission)
	{
		storagePermission = permission;
		storagePermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.STORAGE", Boolean.valueOf(permission));
	}

	public boolean isAudioStoragePhoneRationaleShown()
	{
		if(!voiceAssistPermissionLoaded)
		{
			// Backed by the VOICE_ASSIST key and paired with setStorageAudioPhoneRequested.
			voiceAssistPermission = settings.getBoolean("com.prividor.android.permissions.VOICE_ASSIST");
			voiceAssistPermissionLoaded = true;
		}

		return voiceAssistPermission;
	}

	public void setStorageAudioPhoneRequested(boolean permission)
	{
		voiceAssistPermission = permission;
		voiceAssistPermissionLoaded = true;
		settings.putPairs("com.prividor.android.permissions.VOICE_ASSIST", Boolean.valueOf(permission));
	}

	// endregion

	// region favorites

	public long[] getFavoriteContactIds()
	{
		if(favoriteContactIds == null)
		{
			// StringUtils.parseLongs turns the joined string back into ids; every writer below
			// stores ids with StringUtils.join.
			favoriteContactIds = StringUtils.parseLongs(settings.getString("favoriteContactIds"));
		}

		return favoriteContactIds;
	}

	public boolean isFavorite(long contactId)
	{
		return ArrayUtils.contains(getFavoriteContactIds(), contactId);
	}

	public void setFavorites(long[] ids)
	{
		// The joined string is stored first, and then the cache is replaced with the given array.
		settings.putPairs("favoriteContactIds", StringUtils.join(ids));
		favoriteContactIds = ids;
	}

	public void setFavoriteContactsByEmail(List<String> addresses)
	{
		// getContactIdsByAddress excludes the own contact, so the user's own address never becomes
		// a favorite. Unknown addresses are simply missing from the result.
		setFavorites(getContactIdsByAddress(addresses));
	}

	public void addFavoriteContactIfMissing(long contactId)
	{
		if (favoriteContactIds == null)
		{
			favoriteContactIds = StringUtils.parseLongs(settings.getString("favoriteContactIds"));
		}
		// Duplicates are skipped, so the stored list holds each id at most once when added through
		// this method.
		if (!ArrayUtils.contains(favoriteContactIds, contactId))
		{
			long[] ids = favoriteContactIds = PrimitiveUtils.appendLong(favoriteContactIds, contactId);
			settings.putPairs("favoriteContactIds", StringUtils.join(ids));
		}
	}

	public void removeFavoriteContact(long contactId)
	{
		if (favoriteContactIds == null)
		{
			favoriteContactIds = StringUtils.parseLongs(settings.getString("favoriteContactIds"));
		}
		// The string is rewritten even when the id was not in the list.
		long[] ids = favoriteContactIds = PrimitiveUtils.removeLong(favoriteContactIds, contactId);
		settings.putPairs("favoriteContactIds", StringUtils.join(ids));
	}

	public long[] getFavoriteRemoteConversationIds()
	{
		if(favoriteRemoteConversationIds == null)
		{
			favoriteRemoteConversationIds = StringUtils.parseLongs(settings.getString("favoriteRemoteConversationIds"));
		}

		return favoriteRemoteConversationIds;
	}

	public void setFavoriteRemoteConversationIds(long timestamp, long... ids)
	{
		// The timestamp and the id list are passed to one putPairs call as alternating keys and
		// values, and the cache is then replaced.
		settings.putPairs("favoriteRemoteConversationIdTimestamp", Long.valueOf(timestamp),
				"favoriteRemoteConversationIds", StringUtils.join(ids));
		this.favoriteRemoteConversationIds = ids;
	}

	public long getFavoriteRemoteConversationIdTimestamp()
	{
		return settings.getLong("favoriteRemoteConversationIdTimestamp");
	}

	// endregion

	// region drafts

	private String draftKey(long conversationId)
	{
		// For example, conversation 42 uses key draft_42 for the text and draft_42_shadow for the
		// shadow flag.
		return "draft_" + conversationId;
	}

	public String getDraft(long conversationId)
	{
		return settings.getString(draftKey(conversationId));
	}

	public boolean isDraftShadow(long conversationId)
	{
		return settings.getBoolean(draftKey(conversationId) + "_shadow");
	}

	public void saveDraft(long conversationId, String text, boolean shadow)
	{
		// The text goes through KeyValueTable.insertPair on the writable database and the flag
		// through settings. These are two separate writes, not one transaction.
		KeyValueTable.insertPair(getWritableDatabase(), draftKey(conversationId), text);
		settings.putPairs(draftKey(conversationId) + "_shadow", Boolean.valueOf(shadow));
	}

	// endregion

	// region contacts

	public long getLatestConversationId()
	{
		// Returns the maximum directory version in the contact table; getNewContactsQuery filters
		// on this value.
		return ContactTable.getMaxDirectoryVersion(this.getWritableDatabase());
	}

	public ContactNameField getContactsSource()
	{
		return AccountManager.getInstance().getAccountPrefs().getContactSortOrder();
	}

	public String[] queryAddresses(ContactTable.ContactQuery query)
	{
		return query.getEmailAddresses(getReadableDatabase());
	}

	public Contact queryContact(ContactTable.ContactQuery query)
	{
		return query.first(getReadableDatabase());
	}

	public long countContacts(ContactTable.ContactQuery query)
	{
		// Counts by loading every matching id and taking the array length. getInviteBannerStatus
		// uses it to test for any invited contact.
		return query.queryIds(getReadableDatabase()).length;
	}

	public ContactTable.ContactCursor queryContactCursor(ContactTable.ContactQuery query)
	{
		return query.query(getReadableDatabase());
	}

	public long[] queryContactIds(ContactTable.ContactQuery query)
	{
		return query.queryIds(getReadableDatabase());
	}

	public List<Contact> queryContacts(ContactTable.ContactQuery query)
	{
		return query.list(getReadableDatabase());
	}

	public Contact getContactById(long contactId)
	{
		return queryContact(phoneQuery().byId(Long.valueOf(contactId)));
	}

	public Contact findContact(Long contactId)
	{
		return queryContact(contactQuery().byId(contactId));
	}

	public Contact getContactByTalkerId(Long talkerId)
	{
		return queryContact(contactQuery().byTalkerId(talkerId));
	}

	public Contact getContactByEmail(String address)
	{
		return queryContact(contactQuery().byEmailLowercase(address));
	}

	public Contact findContactByAddress(String address)
	{
		return queryContact(phoneQuery().byEmailLowercase(address));
	}

	public long getContactIdByEmail(String address)
	{
		return ContactTable.getIdByEmail(getReadableDatabase(), address);
	}

	public long countContactsByAddress(String address)
	{
		return countContacts(contactQuery().byEmailLowercase(address));
	}

	public long[] getContactIdsByAddress(List<String> addresses)
	{
		String[] values = addresses.toArray(new String[addresses.size()]);
		// The lookup runs through otherContactsQuery, so the own contact is excluded even when its
		// address is listed.
		return queryContactIds(otherContactsQuery().whereIn("emailAddress", values));
	}

	public List<Contact> findContactsByIdsList(long[] ids)
	{
		// Null or empty ids return a new empty list without querying.
		if (ids != null && ids.length != 0)
		{
			return queryContacts(conversationQuery().whereIdIn(ids));
		}
		return Lists.newArrayList();
	}

	public String[] getContactAddresses(long[] ids)
	{
		return queryAddresses(conversationQuery().whereIdIn(ids));
	}

	public ContactTable.ContactCursor findConversationsByIds(int limit, long[] excludedIds)
	{
		// Returns other contacts that have a name, skipping the given ids, up to the limit.
		// getContacts reads the whole cursor into a list.
		return queryContactCursor(otherContactsQuery().hasName().whereIdNotIn(excludedIds).limit(limit));
	}

	public List<Contact> getContacts(int limit, long[] excludedIds)
	{
		return findConversationsByIds(limit, excludedIds).readAll();
	}

	public ContactTable.ContactCursor getConversationCursor(long conversationId)
	{
		return ContactTable.queryByConversation(this.getReadableDatabase(), conversationId, false);
	}

	public List<Contact> getConversationContacts(long conversationId)
	{
		return getConversationCursor(conversationId).readAll();
	}

	public ContactTable.ContactCursor getConversationCandidates(long conversationId, ContactNameField nameField)
	{
		// The own contact id is passed so the sorted query can treat the signed-in user
		// separately.
		return ContactTable.queryByConversationSorted(getReadableDatabase(), conversationId, nameField, ownContactId);
	}

	public Contact resolveContact(long contactId)
	{
		return new ContactResolver().loadContact(getReadableDatabase(), contactId);
	}

	public Contact saveContact(Contact contact)
	{
		// Saves, then reloads the row by the returned id, so the caller gets the stored form.
		return getContactById(ContactTable.saveContact(getWritableDatabase(), contact, getEmailDomain()));
	}

	public int saveContacts(List<Contact> contacts)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			// A set, so several inputs that resolve to the same row count once. For example, three
			// contacts saved into two rows return 2.
			Set<Long> contactIds = CollectionUtils.newHashSet(new Long[0]);
			for (Contact contact : contacts)
			{
				long contactId = ContactTable.saveContact(database, contact, getEmailDomain());
				clearCurrentContactIfMatches(contactId);
				contactIds.add(contactId);
			}
			// Summaries are rebuilt for the touched contact ids in the same transaction, so they
			// never lag behind the saved names.
			ConversationTable.rebuildSummaries(database, contactIds, getEmailAddress());
			database.setTransactionSuccessful();
			return contactIds.size();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public void upsertContacts(List<Contact> contacts)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			Set<Long> contactIds = CollectionUtils.newHashSet(new Long[0]);
			for (Contact contact : contacts)
			{
				// Same flow as saveContacts, but it merges into existing rows through mergeContact
				// and returns no count.
				long contactId = ContactTable.mergeContact(database, contact, getEmailDomain());
				clearCurrentContactIfMatches(contactId);
				contactIds.add(contactId);
			}
			ConversationTable.rebuildSummaries(database, contactIds, getEmailAddress());
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	// endregion

	// region contact search

	public QueryResult query(String query, boolean includeConversations)
	{
		return searchContactsWithNameField(query, includeConversations, getContactsSource());
	}

	public QueryResult searchContactsWithNameField(String query, boolean includeConversations, ContactNameField nameField)
	{
		// The includeConversations flag is passed to setEnabled on the options builder.
		QueryOptions.Builder builder = new QueryOptions.Builder(query, nameField);
		builder.setEnabled(includeConversations);
		return query(builder.build());
	}

	public QueryResult query(QueryOptions request)
	{
		String query = request.getName();
		long[] excludedIds = request.getIds();
		ContactNameField nameField = request.getSortOrder();
		// Direct matches come first. Their ids are then excluded from the broader second query, so
		// no contact appears in both cursors.
		ContactTable.ContactCursor matches = querySearchContacts(query, excludedIds, nameField, request.getLimit());
		int index = 0;
		if (excludedIds == null)
		{
			excludedIds = new long[0];
		}
		// exclude the direct matches from the second query
		long[] allExcluded = Arrays.copyOf(excludedIds, excludedIds.length + matches.getCount());
		while (matches.moveToNext())
		{
			allExcluded[excludedIds.length + index] = matches.columnLong("_id");
			index++;
		}
		// Rewinds the cursor after reading its ids, so QueryResult starts reading from the first
		// row.
		matches.moveToPosition(-1);
		ContactTable.ContactCursor others = querySearchContactsAll(query, allExcluded, nameField);
		String suggestedAddress = suggestInviteAddress(query);
		// Conversations are searched only when the threshold or priority is positive; otherwise
		// the result carries null for them.
		ConversationTable.ConversationCursor conversations = request.getThreshold().intValue() <= 0
				&& request.getPriority().intValue() <= 0 ? null : searchConversations(query, (Integer) null);
		return new QueryResult(request, matches, conversations, others, suggestedAddress);
	}

	public ContactTable.ContactCursor querySearchContacts(String query, long[] excludedIds, ContactNameField nameField, Integer limit)
	{
		return querySearchContactsFiltered(query, Boolean.valueOf(true), excludedIds, nameField, limit);
	}

	public ContactTable.ContactCursor querySearchContactsFiltered(String query, Boolean registered, long[] excludedIds,
			ContactNameField nameField, Integer limit)
	{
		// Starts from other contacts, applies the search text, removes excluded and deactivated
		// rows, and optionally filters by talker verification when registered is non-null.
		ContactTable.ContactQuery contactQuery = otherContactsQuery().search(query).whereIdNotIn(excludedIds).excludeDeactivated();
		return queryContactCursor((registered != null ? contactQuery.byTalkerVerified(registered.booleanValue()) : contactQuery)
				.orderByIds(getFavoriteContactIds()).requireTalkerRelevance()
				.orderByName(nameField).limit(limit));
	}

	public ContactTable.ContactCursor querySearchContactsAll(String query, long[] excludedIds, ContactNameField nameField)
	{
		// Unlike the filtered search, this one has no verification filter or limit, and it
		// requires a name.
		return queryContactCursor(otherContactsQuery().search(query).whereIdNotIn(excludedIds)
				.excludeDeactivated().hasName().orderByName(nameField));
	}

	/**
	 * Returns an address that may be invited for the typed query, or null when
	 * the query doesn't form a valid address or already belongs to a registered contact.
	 */
	public String suggestInviteAddress(String query)
	{
		String salesforce = getSalesforceAccount();
		String result = null;
		// An attached account that is not detachable turns invite suggestions off entirely.
		if (salesforce != null && !isSalesforceAccountDetachable())
		{
			return null;
		}
		if (isPersonalEmailDomain())
		{
			// With a personal email domain, the query is returned as typed when it is a valid
			// address and not a verified contact. No domain completion is done.
			return !Contact.isValidEmail(query) || getContactByEmail(query) != null && getContactByEmail(query).isVerified()
					? null : query;
		}
		String guess = guessAddress(query, emailDomain);
		if (guess != null)
		{
			Contact contact = getContactByEmail(guess);
			// A guessed address that already belongs to a verified contact returns null, because
			// result is still null at that point.
			if (contact != null && contact.isVerified())
			{
				return result;
			}
		}
		result = guess;
		return result;
	}

	/**
	 * Turns the query into an address, completing it with the user's own domain
	 * when it has no domain or only the start of that domain.
	 */
	private static String guessAddress(String query, String defaultDomain)
	{
		if (query == null)
		{
			return null;
		}
		// For example, " John Smith " becomes "john.smith".
		String address = query.trim().toLowerCase().replace(' ', '.');
		if (address.isEmpty())
		{
			return null;
		}
		String domain = Contact.domainOf(address);
		String localPart = StringUtils.localPart(address);
		if (StringUtils.isEmpty(domain) || defaultDomain.startsWith(domain))
		{
			address = localPart + "@" + defaultDomain;
		}
		// Anything still not a valid address gives null; suggestInviteAddress passes that null on.
		if (!Contact.isValidEmail(address))
		{
			return null;
		}
		return address;
	}

	// endregion

	// region phone numbers

	public List<PhoneNumberInfo> getPhoneNumbers()
	{
		return PhoneNumberTable.PhoneNumberQuery.INSTANCE.queryAll(getReadableDatabase());
	}

	/**
	 * Brings the stored phone numbers in line with the given list.
	 *
	 * @return whether anything was written
	 */
	public boolean setPrividorPhoneNumbers(List<PhoneNumberInfo> numbers)
	{
		// Three sets are worked out before any write: stored numbers absent from the input,
		// numbers present in both with changed data, and new numbers.
		List<PhoneNumberInfo> existing = getPhoneNumbers();
		List<Long> toDelete = Lists.newArrayList();
		for (PhoneNumberInfo stored : existing)
		{
			boolean found = false;
			for (PhoneNumberInfo incoming : numbers)
			{
				// Numbers are matched by the phone number string alone.
				if (stored.getPhoneNumber().equals(incoming.getPhoneNumber()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				toDelete.add(Long.valueOf(stored.getLocalId()));
			}
		}
		List<PhoneNumberInfo> toUpdate = Lists.newArrayList();
		List<PhoneNumberInfo> toInsert = Lists.newArrayList();
		for (PhoneNumberInfo incoming : numbers)
		{
			boolean same = false;
			boolean missing = true;
			for (PhoneNumberInfo stored : existing)
			{
				if (incoming.getPhoneNumber().equals(stored.getPhoneNumber()))
				{
					// The incoming entry is rebuilt with the stored local id, so equals compares
					// the location and number rather than differing on the id.
					incoming = PhoneNumberInfo.newBuilder().setLocalId(stored.getLocalId())
							.setLocation(incoming.getLocation()).setPhoneNumber(incoming.getPhoneNumber()).build();
					same = stored.equals(incoming);
					missing = false;
					break;
				}
			}
			// For example, stored A at location X plus B, and incoming A at location Y plus C,
			// deletes B, updates A and inserts C.
			if (!same && !missing)
			{
				toUpdate.add(incoming);
			}
			else if (missing)
			{
				toInsert.add(incoming);
			}
		}
		// If nothing differs, the method returns false without opening a transaction.
		if (toDelete.size() <= 0 && toUpdate.size() <= 0 && toInsert.size() <= 0)
		{
			return false;
		}
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			// Deletes, updates and inserts share one transaction, so a failure leaves the stored
			// list unchanged.
			PhoneNumberTable.deleteIdList(database, toDelete);
			PhoneNumberTable.updateAll(database, toUpdate);
			PhoneNumberTable.insertAll(database, toInsert);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		return true;
	}

	// endregion

	// region conversations

	public ConversationTable.ConversationCursor queryConversations(ConversationTable.ConversationQuery query)
	{
		return query.query(getReadableDatabase());
	}

	public List<ConversationInfo> queryConversationList(ConversationTable.ConversationQuery query)
	{
		return query.queryAll(getReadableDatabase());
	}

	public ConversationInfo queryConversation(ConversationTable.ConversationQuery query)
	{
		return queryConversations(query).readFirst();
	}

	public boolean hasConversationRecord(long contactId)
	{
		// Relies on ConversationTable.findOneToOne, so it only reports one-to-one conversations
		// with that contact.
		return getConversationForTalker(contactId) != null;
	}

	public ConversationInfo getConversationForTalker(long contactId)
	{
		return ConversationTable.findOneToOne(getReadableDatabase(), contactId);
	}

	public ConversationInfo getConversationRecordById(long conversationId)
	{
		return queryConversation(conversationTableQuery().whereIdIn(conversationId));
	}

	public ConversationInfo getConversationRecordByRemote(long remoteId)
	{
		return queryConversation(conversationTableQuery().whereRemoteId(remoteId));
	}

	public ConversationInfo getConversationRecordByIds(long[] ids)
	{
		return ConversationTable.findSharedByContacts(getReadableDatabase(), ids);
	}

	public ConversationInfo getActiveConversation()
	{
		// Returns the first conversation whose currentCallJoinedAt is above zero.
		return queryConversation(conversationTableQuery().whereGreater("currentCallJoinedAt", 0L));
	}

	public long getRemoteConversationId(long conversationId)
	{
		// Reads only the remoteId column of the given local conversation.
		return conversationTableQuery().selectColumns("remoteId").whereIdIn(conversationId)
				.openCursor(getReadableDatabase()).readFirstLong();
	}

	public int getConversationCount()
	{
		// Opens a cursor over every conversation and returns its row count.
		return queryConversations(conversationTableQuery()).getCount();
	}

	/** Counts the conversations listed as archived (see ArchivedConversationsActivity). */
	public int getArchivedCount()
	{
		return queryConversations(conversationTableQuery().whereUnarchived()).getCount();
	}

	public int countUnreadConversations()
	{
		return ConversationTable.countUnread(getReadableDatabase(), ownContactId);
	}

	public List<ConversationInfo> getUnreadConversations()
	{
		return ConversationTable.queryUnread(getReadableDatabase(), ownContactId).readAll();
	}

	public List<ConversationInfo> getRecentConversationRecords()
	{
		// Reads at most 20 conversations with their last message into a list.
		return ConversationTable.queryListWithLastMessage(getReadableDatabase(), false, 20, ownContactId).readAll();
	}

	public ConversationTable.ConversationCursor getLatestConversationCursor()
	{
		return ConversationTable.queryListWithLastMessage(this.getReadableDatabase(), true, -1, this.ownContactId);
	}

	public ConversationTable.ConversationCursor getFavoriteConversationCursor()
	{
		// Orders rows by the cached favorite remote ids from getFavoriteRemoteConversationIds.
		return ConversationTable.queryRemoteIdsOrdered(
				this.getReadableDatabase(),
				this.getFavoriteRemoteConversationIds()
		);
	}

	public ConversationTable.ConversationCursor getAllFavoriteConversationCursor()
	{
		return ConversationTable.queryByRemoteIds(
				this.getReadableDatabase(),
				this.getFavoriteRemoteConversationIds()
		);
	}

	public ConversationTable.ConversationCursor getEligibleConversationCursor(long conversationId)
	{
		return ConversationTable.queryByContact(this.getReadableDatabase(), conversationId, true);
	}

	public ConversationTable.ConversationCursor searchConversationsWithFavorites(String query)
	{
		// Matches titles and also passes the favorite remote ids; the limit is null.
		return ConversationTable.queryByTitleAndRemoteIds(getReadableDatabase(), ownContactId, query, getFavoriteRemoteConversationIds(), null);
	}

	public ConversationTable.ConversationCursor searchConversationsExact(String query)
	{
		return ConversationTable.queryOfficialGroups(getReadableDatabase(), ownContactId, query, null, null);
	}

	public ConversationTable.ConversationCursor searchConversations(String query, Integer limit)
	{
		return ConversationTable.queryByTitleAndRemoteIds(getReadableDatabase(), ownContactId, query, null, limit);
	}

	public ConversationTable.ConversationCursor searchConversations(String query)
	{
		return searchConversations(query, (Integer) null);
	}

	public void setConversationRead(long conversationId)
	{
		ConversationTable.markReadyToConfirmArchived(this.getWritableDatabase(), conversationId);
	}

	public void commitArchiveState(long conversationId)
	{
		// archiveConversation writes the recently archived state, this method writes the final
		// archived state, and setConversationUnarchived clears it.
		ConversationTable.markArchived(getWritableDatabase(), conversationId);
	}

	public void archiveConversation(long conversationId)
	{
		ConversationTable.markRecentlyArchived(getWritableDatabase(), conversationId);
	}

	public void setConversationUnarchived(long conversationId)
	{
		ConversationTable.unarchive(getWritableDatabase(), conversationId);
	}

	public void setConversationFlag(long conversationId, boolean markedUnread)
	{
		ConversationTable.updateMarkedUnread(getWritableDatabase(), conversationId, markedUnread);
	}

	public void setConversationMutedUntil(long conversationId, long mutedUntil)
	{
		ConversationTable.updateMutedUntil(getWritableDatabase(), conversationId, mutedUntil);
	}

	public void setConversationTitle(long conversationId, String summary)
	{
		ConversationTable.updateSummary(getWritableDatabase(), conversationId, summary);
	}

	public void deleteConversation(long conversationId)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			// Messages and participations are removed before the conversation row, all in one
			// transaction, so no orphan rows remain if a step fails.
			MessageTable.deleteConversation(database, conversationId);
			ParticipationTable.deleteByConversation(database, conversationId);
			ConversationTable.delete(database, conversationId);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	private String buildTitle(long[] contactIds)
	{
		Contact[] contacts = new Contact[contactIds.length];
		for (int i = 0; i < contactIds.length; i++)
		{
			// Each id is loaded separately through getContactById, and Contact.joinNames builds
			// the participants text from the result.
			contacts[i] = getContactById(contactIds[i]);
		}
		return Contact.joinNames(contacts);
	}

	public SendResult createConversationWithMessage(String subject, long[] recipientIds, MessageInfo message)
	{
		return createConversationInternal(subject, recipientIds, message, false);
	}

	public SendResult insertMessageResult(long recipientId, MessageInfo message)
	{
		return createConversationInternal(null, new long[]{recipientId}, message, true);
	}

	private SendResult createConversationInternal(String subject, long[] recipientIds, MessageInfo message, boolean oneToOne)
	{
		if (oneToOne)
		{
			// A one-to-one conversation must name exactly one recipient; the own contact is added
			// by insertParticipants.
			Preconditions.checkArgument(recipientIds.length == 1, "oneToOne conversations must have one recipient!");
		}
		// Title and summary are built by reads before the transaction starts. The subject becomes
		// the conversation title and the joined names become its participants text.
		String title = buildTitle(recipientIds);
		String summary = buildSummary(message, getCurrentContact(), oneToOne);
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			long conversationId = ConversationTable.insert(database, ConversationInfo.newBuilder().setTitle(subject).setOneToOne(oneToOne)
					.setParticipants(title).setSummary(summary).build());
			insertParticipants(database, conversationId, recipientIds, oneToOne);
			// insertOutgoingMessage opens a nested transaction on the same database. On Android
			// the outer transaction commits only if every nested one was marked successful.
			long messageId = insertOutgoingMessage(database, conversationId, message);
			database.setTransactionSuccessful();
			return new SendResult(conversationId, messageId);
		}
		finally
		{
			database.endTransaction();
		}
	}

	// endregion

	// region conversation sync

	public long saveConversation(Conversation conversation)
	{
		// Server conversations saved without a direction are treated as NEWER, which turns on the
		// gap handling in writeConversation.
		return saveConversation(conversation, FetchDirection.NEWER);
	}

	public long saveConversation(Conversation conversation, FetchDirection mode)
	{
		// A local id of 0 makes findExistingConversation look the conversation up by its remote
		// id.
		return saveCreatedConversation(conversation, 0L, 0L, mode);
	}

	public long saveCreatedConversation(Conversation conversation, long localConversationId, long localTimestamp, FetchDirection mode)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		long conversationId;
		try
		{
			conversationId = writeConversation(database, conversation, localConversationId, localTimestamp, null, mode);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		return conversationId;
	}

	public long[] saveConversations(List<Conversation> conversations, FetchDirection mode)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		long[] ids;
		try
		{
			// The whole batch shares one transaction, so one failing conversation rolls back every
			// conversation in it.
			ids = saveConversationsInTransaction(database, conversations, mode);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		return ids;
	}

	private long[] saveConversationsInTransaction(SQLiteDatabase database, List<Conversation> conversations, FetchDirection mode)
	{
		// talker id -> local contact id, shared across the batch
		HashMap<Long, Long> contactIds = MapFactory.newHashMap();
		long[] ids = new long[conversations.size()];
		int index = 0;
		for (Conversation conversation : conversations)
		{
			ids[index] = writeConversation(database, conversation, 0L, 0L, contactIds, mode);
			index++;
		}
		return ids;
	}

	/**
	 * Marks active participations whose contact is missing or deactivated as no longer participating.
	 */
	private void markInactiveParticipants(SQLiteDatabase database, long conversationId, boolean oneToOne)
	{
		// Only active participations are checked, and each contact is looked up through
		// findContact.
		List<ParticipationInfo> participations = getActiveParticipations(conversationId);
		if (participations != null && participations.size() > 0)
		{
			for (ParticipationInfo participation : participations)
			{
				Contact contact = findContact(Long.valueOf(participation.getContactId()));
				// A contact that exists and is not deactivated keeps its participation unchanged.
				if (contact != null && !contact.isDeactivated())
				{
					continue;
				}
				// Every field is copied except participating, which becomes false, and the row is
				// saved with the conversation's one-to-one flag.
				ParticipationInfo.Builder builder = ParticipationInfo.builder();
				builder.setConversationId(participation.getConversationId());
				builder.setContactId(participation.getContactId());
				builder.setRemoteId(participation.getRemoteId());
				builder.setTimestamp(participation.getTimestamp());
				builder.setParticipating(false);
				builder.setLastViewedRemoteMessageId(participation.getLastViewedRemoteMessageId());
				ParticipationTable.save(database, builder.build(), oneToOne);
			}
		}
	}

	private boolean isTalkerDeactivated(Talker talker, Long talkerId)
	{
		boolean deactivated = false;
		// A talker object's own flag wins. Without one, the contact found by the talker id
		// decides, and a missing flag or id counts as active.
		if (talker != null)
		{
			if (talker.getDeactivated() != null)
			{
				deactivated = talker.getDeactivated();
			}
		}
		else if (talkerId != null && talkerId > 0L)
		{
			deactivated = getContactByTalkerId(talkerId).isDeactivated();
		}
		return deactivated;
	}

	private long writeConversation(SQLiteDatabase database, Conversation conversation, long localConversationId,
			long localTimestamp, Map<Long, Long> contactIds, FetchDirection mode)
	{
		// Looks up the previous local row, by local id or remote id, before merging, so fields
		// kept only locally survive the merge.
		ConversationInfo existing = findExistingConversation(database, conversation, localConversationId);
		ConversationInfo merged = ConversationInfo.fromConversationWithPrevious(conversation, existing, mode);
		// The merged row is saved first, so every participation and message below can use its
		// local id.
		long conversationId = ConversationTable.save(database, merged);
		ConversationInfo.Builder builder = merged.toBuilder();
		builder.setLocalId(conversationId);
		ConversationInfo saved = builder.build();
		Map<Long, Long> talkerContactIds;
		// Without a shared map from a batch, each call starts with an empty talker-to-contact map.
		if (contactIds == null)
		{
			talkerContactIds = MapFactory.newHashMap();
		}
		else
		{
			talkerContactIds = contactIds;
		}
		if (existing != null)
		{
			// Existing active participations whose contacts are gone or deactivated are switched
			// off before the new participations are written.
			markInactiveParticipants(database, existing.getLocalId(), existing.isOneToOne());
		}
		List participations = conversation.getParticipations();
		if (participations != null)
		{
			// Sorts the conversation's own list in place by participation id.
			Collections.sort(participations, Participation.ID_COMPARATOR);
		}
		else
		{
			participations = Lists.newArrayList();
		}
		ParticipationInfo ownParticipation = null;
		for (Participation participation : (List<Participation>) participations)
		{
			Talker talker = participation.getTalker();
			Long talkerId = participation.getTalkerId();
			// The map key is the talker object's id when present, otherwise the participation's
			// talker id.
			Long knownContactId = talkerContactIds.get(talker == null ? talkerId : talker.getId());
			long contactId;
			if (knownContactId == null && talker != null)
			{
				// A new talker object is merged into the contact table. The cached own contact is
				// dropped if that row is the user's.
				contactId = ContactTable.mergeContact(database, Contact.fromTalker(talker), getEmailDomain());
				clearCurrentContactIfMatches(contactId);
				talkerContactIds.put(talker.getId(), contactId);
			}
			else if (knownContactId == null)
			{
				Contact contact = getContactByTalkerId(talkerId);
				if (contact != null)
				{
					contactId = contact.getId();
					talkerContactIds.put(talkerId, contactId);
				}
				else
				{
					// A talker id with no talker object and no stored contact gives -1, and that
					// participation is skipped.
					contactId = -1L;
				}
			}
			else
			{
				contactId = knownContactId;
			}
			if (contactId > -1L)
			{
				if (isTalkerDeactivated(talker, talkerId))
				{
					// Deactivated talkers are saved as not participating; this mutates the
					// incoming participation object.
					participation.setParticipating(false);
				}
				ParticipationInfo info = ParticipationInfo.fromParticipation(participation, conversationId, contactId);
				ParticipationTable.save(database, info, conversation.isOneToOne().booleanValue());
				if (info.getContactId() == ownContactId)
				{
					// The own participation is remembered so notifications can be cancelled at the
					// end once everything is seen.
					ownParticipation = info;
				}
			}
		}
		if (participations.size() > 0)
		{
			// The summary is rebuilt only when the server sent at least one participation.
			saved = ConversationTable.rebuildSummary(database, saved, getEmailAddress());
		}
		List<Message> messages = conversation.getMessages();
		if (messages != null)
		{
			for (Message message : messages)
			{
				Long talkerId = message.getTalkerId();
				Long senderId = talkerContactIds.get(talkerId);
				if (senderId == null)
				{
					// Senders missing from the map are looked up through ContactTable.findById
					// with the talker id. If still unknown, the message is saved with sender 0 and
					// an error is logged.
					Contact contact = ContactTable.findById(database, talkerId);
					if (contact != null)
					{
						senderId = contact.getId();
						talkerContactIds.put(talkerId, senderId);
					}
					else
					{
						senderId = 0L;
						String description = describeUnknownTalker(conversation, message);
						AppLogger.logError(logTag, description, new RuntimeException(description));
					}
				}
				MessageInfo stored = getMessageRecordByMessageId(message.getId().longValue());
				// The seen state of a previously stored copy is kept, so syncing again doesn't
				// mark read messages unread.
				boolean read = stored != null ? stored.isSeen() : false;
				MessageInfo info = MessageInfo.fromMessage(message, conversationId, senderId.longValue(), localTimestamp, read);
				// A file message without a content URL is logged and still saved.
				if (info.isFile() && info.getContentUrl() == null)
				{
					String description = "" + message;
					AppLogger.logError(logTag, description, new RuntimeException(description));
				}
				// MessageTable.save returns the row id that the message's mentions are replaced
				// under.
				MentionTable.replaceForMessage(database, MessageTable.save(database, info), info.getMentions());
			}
			ParticipationInfo own = getOwnParticipation(saved.getLocalId());
			if (own != null)
			{
				// After the messages are written, everything up to the own participation's last
				// viewed message is marked seen.
				setMessageRead(conversationId, own.getLastViewedRemoteMessageId());
			}
			if (mode == FetchDirection.NEWER)
			{
				// remember the gap when older messages exist that aren't stored yet
				long earliestPreviousMessageId = Message.earliestPreviousMessageId(messages);
				// When the batch reports an earlier message id that no stored message matches
				// through afterRemoteId, deleteRemoteIdRange drops that range and
				// earliestSynchronizedRemoteMessageId is set to the batch's earliest id.
				if (earliestPreviousMessageId > 0L
						&& MessageTable.MessageQuery.base.afterRemoteId(earliestPreviousMessageId).query(database).getCount() == 0)
				{
					MessageTable.deleteRemoteIdRange(database, conversationId, earliestPreviousMessageId);
					ConversationInfo.Builder gapBuilder = saved.toBuilder();
					gapBuilder.setEarliestSynchronizedRemoteMessageId(Message.earliestMessageId(messages));
					saved = gapBuilder.build();
					ConversationTable.save(database, saved);
				}
			}
		}
		MessageInfo lastMessage = getMessageRecordByMessageId(saved.getLastRemoteMessageId());
		// When the last message is the user's own, a media summary replaces the rebuilt one. The
		// checks run as image, video, file, audio, location, route, and the first match wins.
		if (lastMessage != null && lastMessage.getContactId() == getOwnContactId())
		{
			if (lastMessage.isImage())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_image_sent_primary));
				saved = summaryBuilder.build();
			}
			else if (lastMessage.isVideo())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_video_sent_primary));
				saved = summaryBuilder.build();
			}
			else if (lastMessage.isFile())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_file_sent_primary));
				saved = summaryBuilder.build();
			}
			else if (lastMessage.isAudio())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_audio_sent_primary));
				saved = summaryBuilder.build();
			}
			else if (lastMessage.isLocation())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_location_sent_primary));
				saved = summaryBuilder.build();
			}
			else if (lastMessage.isRoute())
			{
				ConversationInfo.Builder summaryBuilder = saved.toBuilder();
				summaryBuilder.setSummary(context.getString(R.string.conversation_summary_route_sent_primary));
				saved = summaryBuilder.build();
			}
			// Saved whenever the last message is the user's own, even if no media kind matched and
			// the summary is unchanged.
			ConversationTable.save(database, saved);
		}
		// Notifications are cancelled only when the own participation has viewed up to the
		// conversation's last remote message.
		if (ownParticipation != null && ownParticipation.getLastViewedRemoteMessageId() == saved.getLastRemoteMessageId())
		{
			NotificationHelper.cancelConversationNotifications(AccountManager.getInstance().getContext(), saved.getRemoteId());
		}
		// Returns the local id from the first save; later saves update the same row.
		return conversationId;
	}

	public String describeUnknownTalker(Conversation conversation, Message message)
	{
		Long talkerId = message.getTalkerId();
		StringBuilder builder = new StringBuilder();
		// Collects the conversation, talker, message and included message id range into one log
		// text, followed by each participation's id, talker id and timestamp.
		builder.append("Received message from unknown talker! {conversationId: " + conversation.getId() + ", talkerId: "
				+ talkerId + ", messageId: " + message.getId() + ", earliestIncludedMessageId: "
				+ Message.earliestMessageId(conversation.getMessages()) + ", latestIncludedMessageId:"
				+ Message.latestMessageId(conversation.getMessages()) + ", participations: [");
		boolean first = true;
		for (Participation participation : conversation.getParticipations())
		{
			if (!first)
			{
				builder.append(", ");
			}
			else
			{
				first = false;
			}
			builder.append("");
			builder.append(participation.getId());
			if (participation.getTalker() != null)
			{
				builder.append(", talkerId: ");
				builder.append(participation.getTalker().getId());
			}
			builder.append(", timestamp: ");
			builder.append(participation.getTimestamp());
			builder.append("}");
		}
		return builder.append("]}").toString();
	}

	private String describeParticipants(List<Participation> participations)
	{
		StringBuilder builder = new StringBuilder();
		// A null list gives an empty string. Otherwise each participant is written as
		// "participant: <address> ", with empty brackets when there is no talker.
		if (participations == null)
		{
			return builder.toString();
		}
		for (Participation participation : participations)
		{
			builder.append("participant: <");
			if (participation.getTalker() != null)
			{
				builder.append(participation.getTalker().getAddress());
			}
			builder.append("> ");
		}
		return builder.toString();
	}

	private ConversationInfo findExistingConversation(SQLiteDatabase database, Conversation conversation, long localConversationId)
	{
		ConversationInfo existing = null;
		try
		{
			if (localConversationId == 0L)
			{
				// With no local id, the conversation is looked up by its remote id.
				existing = conversationTableQuery().whereRemoteId(conversation.getId().longValue()).query(database).readFirst();
				if (existing == null && conversation.isOneToOne())
				{
					// a one-to-one conversation may exist locally before it has a remote id
					Preconditions.checkArgument(conversation.getParticipations().size() >= 2,
							"Not 2 participating: " + describeParticipants(conversation.getParticipations()));
					// When no row matches, a one-to-one conversation falls back to the local
					// one-to-one row with the first participant whose address differs from the
					// user's.
					String firstOtherEmailAddress = conversation.getFirstOtherEmailAddress(getEmailAddress());
					Contact contact = queryContact(contactQuery().byEmailLowercase(firstOtherEmailAddress));
					if (contact != null)
					{
						existing = ConversationTable.findOneToOne(database, contact.getId());
					}
				}
			}
			else
			{
				existing = conversationTableQuery().whereIdIn(localConversationId).query(database).readFirst();
				// A given local id must match a stored row.
				Preconditions.checkNotNull(existing);
			}
		}
		catch (IllegalArgumentException error)
		{
			// A failed precondition is logged with the conversation details, and null is returned,
			// so writeConversation merges against no previous row.
			AppLogger.logError(logTag,
					new StringBuilder().append("Conversation Id : ").append(conversation.getId())
					.append("\nConversation Title : ").append(conversation.getTitle())
					.append("\nConversation isOneToOne : ").append(conversation.isOneToOne())
					.append("\nConversation isArchived : ").append(conversation.isArchived())
					.append("\nParticipants in Conversation : ")
					.append(conversation.getParticipations() != null ? conversation.getParticipations().size() : 0)
					.append("\nParticipants List : ").append(describeParticipants(conversation.getParticipations())).toString(), error);
		}
		catch (NullPointerException error)
		{
			// A NullPointerException during lookup is handled the same way as the precondition
			// failure above.
			AppLogger.logError(logTag,
					new StringBuilder().append("Conversation Id : ").append(conversation.getId())
					.append("\nConversation Title : ").append(conversation.getTitle())
					.append("\nConversation isOneToOne : ").append(conversation.isOneToOne())
					.append("\nConversation isArchived : ").append(conversation.isArchived())
					.append("\nParticipants in Conversation : ")
					.append(conversation.getParticipations() != null ? conversation.getParticipations().size() : 0)
					.append("\nParticipants List : ").append(describeParticipants(conversation.getParticipations())).toString(), error);
		}
		return existing;
	}

	// endregion

	// region participations

	public List<ParticipationInfo> queryParticipations(ParticipationTable.ParticipationQuery query)
	{
		return query.list(getReadableDatabase());
	}

	public ParticipationInfo queryParticipation(ParticipationTable.ParticipationQuery query)
	{
		return query.query(getReadableDatabase()).readFirst();
	}

	public List<ParticipationInfo> getActiveParticipations(long conversationId)
	{
		// Only rows still marked participating; markInactiveParticipants switches rows off from
		// this list.
		return queryParticipations(participationQuery().byConversation(conversationId).participatingOnly());
	}

	public List<ParticipationInfo> getInactiveParticipations(long conversationId)
	{
		return queryParticipations(participationQuery().byConversation(conversationId).whereFalse("participating"));
	}

	public ParticipationInfo getOwnParticipation(long conversationId)
	{
		// The user's own row, used for unread counts, read marks and notification cancelling.
		return getParticipation(conversationId, getOwnContactId());
	}

	public ParticipationInfo getParticipation(long conversationId, long contactId)
	{
		return queryParticipation(participationQuery().byConversation(conversationId).byContact(contactId));
	}

	public long[] getParticipantContactIds(long conversationId)
	{
		// Returns the raw contactId column of every participation in the conversation, active or
		// not.
		return participationQuery().selectColumns("contactId").byConversation(conversationId)
				.rawCursor(getReadableDatabase()).readAllLongs();
	}

	public void setParticipationRead(long conversationId, long messageId)
	{
		// Stores the given id as the own last viewed message for that conversation.
		ParticipationTable.updateLastViewed(getWritableDatabase(), conversationId, ownContactId, messageId);
	}

	public void resetParticipations()
	{
		// Resets the own last viewed value in every conversation at once.
		ParticipationTable.resetLastViewed(getWritableDatabase(), ownContactId);
	}

	public void restoreParticipation(long conversationId, long contactId)
	{
		// Inserted with the one-to-one flag false, whatever the conversation's type.
		ParticipationTable.insert(getWritableDatabase(), ParticipationInfo.create(conversationId, contactId), false);
	}

	public void markParticipationRemoved(long conversationId, long contactId)
	{
		ParticipationTable.delete(getWritableDatabase(), ParticipationInfo.create(conversationId, contactId));
	}

	private void insertParticipants(SQLiteDatabase database, long conversationId, long[] contactIds, boolean oneToOne)
	{
		// The own contact is inserted first, then each recipient in the given order.
		ParticipationTable.insert(database, ParticipationInfo.create(conversationId, ownContactId), oneToOne);
		for (long contactId : contactIds)
		{
			ParticipationTable.insert(database, ParticipationInfo.create(conversationId, contactId), oneToOne);
		}
	}

	// endregion

	// region messages

	/**
	 * Returns the earliest visible time for the conversation's messages,
	 * or 0 when the conversation keeps its full history.
	 */
	private long getMessageAgeMs(long conversationId)
	{
		// A missing conversation or a timestamp of -1 gives 0.
		ConversationInfo convo = getConversationRecordById(conversationId);
		if (convo == null)
		{
			return 0L;
		}
		long timestamp = convo.getTimestamp();
		if (timestamp == -1L)
		{
			return 0L;
		}
		// The conversation timestamp is in seconds and is scaled to milliseconds. For example, now
		// 1,700,000,000,000 ms and timestamp 1,699,999,000 s give 1,000,000. Every windowed
		// message query passes this value to sinceOrUnseen.
		return DateTime.now().getMillis() - timestamp * 1000L;
	}

	public MessageInfo queryMessage(MessageTable.MessageQuery query)
	{
		return query.query(getReadableDatabase()).readFirst();
	}

	public MessageTable.MessageCursor queryMessageCursor(MessageTable.MessageQuery query)
	{
		return query.query(getReadableDatabase());
	}

	public List<MessageInfo> queryMessages(MessageTable.MessageQuery query)
	{
		return query.list(getReadableDatabase());
	}

	public List<MessageInfo> queryMessagesReversed(MessageTable.MessageQuery query)
	{
		List<MessageInfo> messages = queryMessages(query);
		// Queries sort newest first so the limit keeps the latest rows; reversing then returns
		// those rows in ascending order.
		Collections.reverse(messages);
		return messages;
	}

	public MessageInfo getFirstMessage(long conversationId)
	{
		return queryMessage(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId)).oldestFirst());
	}

	public MessageInfo getLatestMessageRecord(long conversationId)
	{
		return queryMessage(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId)).newestFirst());
	}

	public MessageInfo getMessageById(long messageId)
	{
		return queryMessage(messageQuery().whereIdIn(messageId));
	}

	public MessageInfo getMessageRecordByMessageId(long remoteId)
	{
		// Looks the message up through afterRemoteId with the given remote id. writeConversation,
		// setMessageRead and getMessagesAround all depend on it.
		return queryMessage(messageQuery().afterRemoteId(remoteId));
	}

	public MessageTable.MessageCursor getMessageCursor(long conversationId)
	{
		return queryMessageCursor(messageQuery().byConversation(conversationId).newestFirst());
	}

	public MessageTable.MessageCursor getAllMessagesCursor()
	{
		return queryMessageCursor(messageQuery().newestFirst());
	}

	public boolean hasPendingMessages(long conversationId)
	{
		// A message in state 0 within the visible window counts as pending.
		return queryMessage(allMessagesQuery().byConversation(conversationId).whereEquals("state", 0L).sinceOrUnseen(getMessageAgeMs(conversationId))) != null;
	}

	public int getUnreadCount(long conversationId)
	{
		return MessageTable.countUnread(getReadableDatabase(), conversationId, ownContactId, getMessageAgeMs(conversationId));
	}

	public List<MessageInfo> getRecentMessages(long conversationId, int limit)
	{
		int unread = getUnreadCount(conversationId);
		// With more unread messages than the limit, all unread are fetched and the oldest part is
		// kept. For example, 30 unread with limit 20 returns the first 20 unread in ascending
		// order; with 5 unread it returns the newest 20.
		if (unread > limit)
		{
			return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
					.newestFirst().limit(unread)).subList(0, limit);
		}
		return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.newestFirst().limit(limit));
	}

	public List<MessageInfo> getUnreadMessages(long conversationId, int limit)
	{
		ParticipationInfo own = getOwnParticipation(conversationId);
		// Throws when there is no own participation. hasUnreadMention treats a
		// NullPointerException from here as no mention.
		Preconditions.checkPresent(own, "Participation must exist to calculate unread messages");
		return queryMessages(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.byRemoteId(own.getLastViewedRemoteMessageId()).newestFirst().limit(limit));
	}

	public boolean hasUnreadMention(long conversationId)
	{
		List<MessageInfo> messages;
		try
		{
			// Checks at most the 100 newest unread messages for a mention.
			messages = getUnreadMessages(conversationId, 100);
		}
		catch (NullPointerException error)
		{
			return false;
		}
		if (messages != null && messages.size() != 0)
		{
			for (MessageInfo message : messages)
			{
				if (mentionsCurrentUser(message.getMentions()))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean mentionsCurrentUser(List<Mention> mentions)
	{
		if (mentions != null && mentions.size() > 0)
		{
			Contact current = getCurrentContact();
			for (Mention mention : mentions)
			{
				if (mention.getTalkerId() == current.getCreatedAt())
				{
					return true;
				}
			}
		}
		return false;
	}

	public List<MessageInfo> getMessagesSince(long conversationId, long timestamp)
	{
		return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.byTimestamp(timestamp).newestFirst());
	}

	public List<MessageInfo> getAllMessagesSince(long conversationId, long timestamp)
	{
		// Unlike getMessagesSince, this skips the sinceOrUnseen window, so it can return messages
		// outside it.
		return queryMessagesReversed(messageQuery().byConversation(conversationId).byTimestamp(timestamp).newestFirst());
	}

	/**
	 * Returns messages up to the given one, followed by at most ten after it
	 * when no more than ten came before.
	 */
	public List<MessageInfo> getMessagesAround(long conversationId, int limit, long messageId)
	{
		MessageInfo anchor = getMessageRecordByMessageId(messageId);
		if (anchor == null)
		{
			// An unknown anchor falls back to the latest messages, up to the limit.
			return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
					.newestFirst().limit(limit));
		}
		long timestamp = anchor.getTimestamp();
		List<MessageInfo> messages = getMessagesBefore(conversationId, timestamp, limit);
		if (messages != null)
		{
			int size = messages.size();
			int maxAfter = 10;
			// Messages after the anchor are added only when at most ten came before it, and then
			// no more than ten of them. For example, 4 before and 15 after returns 14 messages.
			if (size <= 10)
			{
				List<MessageInfo> after = getMessagesAfter(conversationId, timestamp, limit);
				messages.addAll(after != null ? after.subList(0, after.size() <= 10 ? after.size() : maxAfter) : after);
			}
		}
		return messages;
	}

	private List<MessageInfo> getMessagesBefore(long conversationId, long timestamp, int limit)
	{
		return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.beforeTimestamp(timestamp).newestFirst().limit(limit));
	}

	public List<MessageInfo> getMessagesUpTo(long conversationId, int limit, long timestamp)
	{
		return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.afterTimestamp(timestamp).newestFirst().limit(limit));
	}

	public List<MessageInfo> getMessagesAfter(long conversationId, long timestamp, int limit)
	{
		return queryMessagesReversed(messageQuery().byConversation(conversationId).sinceOrUnseen(getMessageAgeMs(conversationId))
				.timestampAtLeast(timestamp).newestFirst().limit(limit));
	}

	public void setMessageRead(long conversationId, long remoteMessageId)
	{
		MessageInfo message = getMessageRecordByMessageId(remoteMessageId);
		if (message != null)
		{
			// Everything in the conversation up to this message's timestamp is marked seen. An
			// unknown id changes nothing.
			MessageTable.markSeenUpTo(getWritableDatabase(), conversationId, message.getTimestamp());
		}
	}

	public void deleteMessage(long messageId)
	{
		MessageTable.deleteById(getWritableDatabase(), messageId);
	}

	public void resetConversationMessages(long conversationId)
	{
		MessageTable.deleteConversation(getWritableDatabase(), conversationId);
	}

	public void deleteAllMessages()
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			// Clears the whole messages table for every conversation in one transaction.
			database.delete("messages", null, null);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public int deleteExpiredMessages()
	{
		long retention = getDomainMessageRetentionPeriod();
		// For example, a retention of 86400 seconds gives a cutoff 86,400,000 ms before now. The
		// default of -1 gives cutoff 0.
		long cutoff = retention > -1L ? DateTime.now().getMillis() - retention * 1000L : 0L;
		return MessageTable.deleteExpired(getWritableDatabase(), cutoff);
	}

	public long insertMessage(long conversationId, MessageInfo message)
	{
		return insertOutgoingMessage(getWritableDatabase(), conversationId, message);
	}

	private long insertOutgoingMessage(SQLiteDatabase database, long conversationId, MessageInfo message)
	{
		// The sender is loaded before the transaction starts, because buildSummary needs it.
		Contact current = getCurrentContact();
		database.beginTransaction();
		long messageId;
		try
		{
			ConversationInfo conversation = conversationTableQuery().whereIdIn(conversationId).query(database).readFirst();
			// The stored copy is built from the conversation and own contact id by cloneAsNew; the
			// caller's message is not written as it is.
			MessageInfo outgoing = MessageInfo.cloneAsNew(conversation, getOwnContactId(), message);
			String summary = buildSummary(outgoing, current, conversation.isOneToOne());
			ConversationTable.updateSummary(database, outgoing.getConversationId(), summary);
			// The conversation timestamp only ever moves forward here.
			if (outgoing.getTimestamp() > conversation.getTimestamp())
			{
				ConversationTable.updateTimestamp(database, outgoing.getConversationId(), outgoing.getTimestamp());
			}
			messageId = MessageTable.insert(database, outgoing);
			// Mentions come from the caller's message and are stored under the new message id.
			if (message != null && message.getMentions() != null)
			{
				for (Mention mention : message.getMentions())
				{
					insertMention(database, messageId, mention);
				}
			}
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		return messageId;
	}

	private void insertMention(SQLiteDatabase database, long messageId, Mention mention)
	{
		MentionTable.insert(database, messageId, mention);
	}

	public String buildSummary(MessageInfo message, Contact sender, boolean oneToOne)
	{
		if (sender == null)
		{
			// When no sender is given, the message's contact is looked up through findContact.
			sender = findContact(Long.valueOf(message.getContactId()));
		}
		boolean fromSelf;
		if (getOwnContactId() == sender.getId())
		{
			fromSelf = true;
		}
		else
		{
			fromSelf = false;
		}
		// Checks run in the order image, video, audio, location, file, route, and the first match
		// wins. Own messages get the primary string; others include the sender's display name.
		if (message.isImage())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_image_sent_primary)
					: context.getString(R.string.conversation_summary_image_sent, sender.getDisplayName());
		}
		if (message.isVideo())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_video_sent_primary)
					: context.getString(R.string.conversation_summary_video_sent, sender.getDisplayName());
		}
		if (message.isAudio())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_audio_sent_primary)
					: context.getString(R.string.conversation_summary_audio_sent, sender.getDisplayName());
		}
		if (message.isLocation())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_location_sent_primary)
					: context.getString(R.string.conversation_summary_location_sent, sender.getDisplayName());
		}
		if (message.isFile())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_file_sent_primary)
					: context.getString(R.string.conversation_summary_file_sent, sender.getDisplayName());
		}
		if (message.isRoute())
		{
			return fromSelf ? context.getString(R.string.conversation_summary_route_sent_primary)
					: context.getString(R.string.conversation_summary_route_sent, sender.getDisplayName());
		}
		// Plain text falls back to the body with a sender prefix, chosen by the one-to-one and
		// from-self flags.
		return ConversationInfo.withSenderPrefix(sender, message.getBody(), oneToOne, fromSelf);
	}

	public synchronized void saveMessage(MessageInfo message)
	{
		// Only messages that already have a local row can be saved; the update is by that id.
		Preconditions.checkArgument(message.getLocalId() > 0L, "Cannot update message without local ID");
		MessageTable.updateById(getWritableDatabase(), message.getLocalId(), message);
		// Mentions are replaced by deleting every stored mention of the message and inserting the
		// current list. Synchronized, so two calls don't interleave these steps.
		MentionTable.deleteForMessage(getWritableDatabase(), message.getLocalId());
		if (message.getMentions() != null)
		{
			for (Mention mention : message.getMentions())
			{
				MentionTable.insert(getWritableDatabase(), message.getLocalId(), mention);
			}
		}
	}

	public void replaceMessage(long conversationId, long messageId, MessageInfo message)
	{
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try
		{
			MessageTable.mergeById(database, messageId, message);
			// Unlike insertOutgoingMessage, this sets the conversation timestamp even if the new
			// one is older.
			ConversationTable.updateTimestamp(database, conversationId, message.getTimestamp());
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	// endregion

	public enum FetchDirection
	{
		/**
		 * Passed through saveConversation into ConversationInfo.fromConversationWithPrevious;
		 * writeConversation also checks NEWER to decide whether to record a message gap.
		 */
		RECENT,
		OLDER,
		NEWER,
		EARLIER_MESSAGES,
		UPDATE;

		public boolean includesMessages()
		{
			// Every direction but UPDATE includes messages.
			return this != UPDATE;
		}

		public boolean refreshesConversation()
		{
			// Every direction except UPDATE and EARLIER_MESSAGES refreshes the conversation.
			return this != UPDATE && this != EARLIER_MESSAGES;
		}
	}
}
