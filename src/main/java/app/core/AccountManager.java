/*
 * Holds the one signed-in account and its state, and turns each user action into a local
 * ConversationStore write plus background API work. create builds the process-wide instance and
 * getInstance returns it. The atomic state moves between idle 0, signing in 1, signed out 2,
 * pending authorization 3, awaiting domain 4, verifying 5, verified 6 and needs reauth 7. Most
 * operations change the store first, then submit a BaseTask to the shared
 * ScheduledExecutorService, and report results as EventBus events or as toasts posted to the main
 * Handler. Outgoing message ids pass through outgoingMessageIds to SendMessageTask, and failed
 * sends come back through scheduleRetry, a 29-second CountDownTimer and retryQueue.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.prividor.android.R;
import com.prividor.android.api.ApiWarning;
import com.prividor.android.api.Authorization;
import com.prividor.android.api.AuthorizationEnvelope;
import com.prividor.android.api.Call;
import com.prividor.android.api.CallEnvelope;
import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.Device;
import com.prividor.android.api.EmailMessagesClient;
import com.prividor.android.api.Location;
import com.prividor.android.api.Mention;
import com.prividor.android.api.PhoneNumberAuthorizationEnvelope;
import com.prividor.android.api.Route;
import com.prividor.android.api.SalesforceAccount;
import com.prividor.android.api.SalesforceAccountEnvelope;
import com.prividor.android.api.SalesforceCredentials;
import com.prividor.android.api.Scheme;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkerEnvelope;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.bulletins.BulletinCache;
import com.prividor.android.bulletins.composer.BulletinDraftProvider;
import com.prividor.android.bulletins.composer.BulletinEditTracker;
import com.prividor.android.calling.CallLauncher;
import com.prividor.android.calling.GroupCallInProgressFragment;
import com.prividor.android.calling.PhoneNumberConfirmationActivity;
import com.prividor.android.calling.TwilioCallSession;
import com.prividor.android.calling.voip.CallNotificationManager;
import com.prividor.android.calling.voip.GroupCallSettings;
import com.prividor.android.calling.voip.VoipCallManager;
import com.prividor.android.calling.voip.api.CallProvider;
import com.prividor.android.calling.voip.api.TwilioTokenProvider;
import com.prividor.android.calling.voip.signaling.OutgoingCallSenderImpl;
import com.prividor.android.contacts.AddressBookContact;
import com.prividor.android.contacts.AddressBookContactsProvider;
import com.prividor.android.contacts.ContactsProvider;
import com.prividor.android.conversation.MessageDeletionService;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.exceptions.DatabaseUnavailableException;
import com.prividor.android.location.LocationTracker;
import com.prividor.android.meetings.EventsUploadService;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.photos.ImageLoader;
import com.prividor.android.photos.ImageService;
import com.prividor.android.profile.ConfirmationReminderScheduler;
import com.prividor.android.profile.donotdisturb.DndPreferences;
import com.prividor.android.realtime.MqttConnectJob;
import com.prividor.android.realtime.PresenceOuterClass;
import com.prividor.android.realtime.RealTimeClient;
import com.prividor.android.signup.SignupTokenFunction;
import com.prividor.android.signup.ThrowingStringFunction;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.cache.query.CacheDatabaseHelper;
import app.cache.query.ConversationStore;
import app.cache.query.Preferences;
import app.core.util.ArrayUtils;
import app.core.util.Lists;
import app.core.util.Preconditions;
import app.common.Queues;
import app.core.util.StringUtils;
import app.database.tables.ConversationTable.ConversationQuery;
import app.media.error.PhoneNumberVerifiedEvent;
import app.model.records.PhoneNumberAuthorizedEvent;
import app.media.error.PhoneNumberDeletedEvent;
import app.media.error.PhotoRemovalFailedEvent;
import app.media.error.ProfileUpdatedEvent;
import app.membership.MembershipRepository;
import app.model.MuteChangedEvent;
import app.model.ConversationExportedEvent;
import app.model.InvitationLinkChangeEndedEvent;
import app.common.core.events.actions.AddParticipantsFinishedEvent;
import app.model.ParticipantRemovalEndedEvent;
import app.model.results.AuthorizationResultEvent;
import app.model.results.GoogleAuthRecoveryEvent;
import app.model.results.SalesforceSignInRequiredEvent;
import app.sessions.SessionResult;
import app.common.core.events.actions.ConversationUpdateResult;
import app.media.result.CodeVerificationResult;
import app.status.AddFavoriteFailedEvent;
import app.status.RemoveFavoriteFailedEvent;
import app.errors.ConversationSyncResult;
import app.media.failure.SalesforceAccountResult;
import app.model2.AuthorizationInfo;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.model2.SendResult;
import app.sync.SyncManager;
import app.tasks.BaseTask;
import app.tasks.ChangeSettingTask;
import app.tasks.ContactSyncTask;
import app.tasks.CreateGroupTask;
import app.tasks.RegisterPushTask;
import app.tasks.SendMessageTask;
import app.tasks.UpdateAvatarTask;
import app.tasks.VoiceRegisterTask;
import app.tasks.RegisterPushTask.PlayServicesChecker;
import app.tasks.RegisterPushTask.PushRegistrar;
import app.util.IoUtils;
import app.util.MediaUriResolver;
import app.util.Toaster;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/* Central account state and operations manager */
public class AccountManager {

    private final static String LOG_TAG = "a";
    /**
     * Mute end time that computeMuteUntil returns for every duration other than ONE_HOUR and
     * UNTIL_TOMORROW. It is fixed in UTC, so the stored instant does not depend on the device's
     * time zone.
     */
    public static final DateTime FAR_FUTURE = new DateTime(3000, 1, 1, 0, 0, DateTimeZone.UTC);

    /**
     * Set by create and read by getInstance and every static helper. While it is null, getInstance
     * throws through Preconditions, so create must run before any static call such as
     * isAppBackground or the thread assertions.
     */
    private static AccountManager instance;
    private final SyncManager syncManager;
    private final Preferences accountPrefs;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor.
     * showToast, showToastResource and showPhoneConfirmation post through it, so they reach the UI
     * only when create ran on the main thread.
     */
    private final Handler mainHandler;
    private final TaskScheduler dispatcher;

    /**
     * Shared by every thread. Transitions that must not race use compareAndSetState: loadAccount
     * proceeds only from 0 to 1, authorization only from 2 to 3, and code verification only from 4
     * to 5. The is* predicates below read the values.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    /**
     * Local message ids waiting to be sent. Each enqueue adds one id and submits one
     * SendMessageTask, and pollOutgoingMessageId hands the next id out, or null when the queue is
     * empty. signOut clears it.
     */
    private final Queue<Long> outgoingMessageIds = Queues.newQueue();
    private final PrividorApplication app;
    /**
     * Created in onAccountVerified, then released and set to null in signOut. It is therefore null
     * whenever no verified session exists, which is why isInCall checks it for null.
     */
    private VoipCallManager callSession;
    /**
     * Created on the first getCallManager call and reused for the life of this manager.
     */
    private TwilioCallSession callManager;
    private ImageService photoManager;
    private AppLifecycleTracker activityTracker;
    private PrividorClient apiClient;
    private EmailMessagesClient emailClient;
    private RealTimeClient realTimeClient;
    private PushRegistrar tracker;
    private ThrowingStringFunction signupManager;
    private EventBus eventBus;
    private GroupCallInProgressFragment groupCallFragment;
    private ScheduledExecutorService executor;
    private ConfirmationReminderScheduler profileManager;
    private LocationTracker locationManager;
    private PermissionHelper permissionManager;
    private ConversationStore account;
    private ContactsProvider contacts;
    private CallLauncher callRouter;
    /**
     * Written both by callers and by executor tasks, such as the onFinish of removeProfilePhoto.
     * volatile lets isProfilePhotoBusy see the latest write from any thread.
     */
    private volatile boolean profilePhotoBusy;

    // last time the "network unavailable" send error was shown
    private long lastSendErrorTime = 0;

    // <MessageID>
    private final Queue<Long> retryQueue = Queues.newQueue();
    /**
     * Goes up by one in every retryPendingMessages round. canRetry and isRetryLimitReached compare
     * it with 10, and resetRetryCount sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * True from the moment scheduleRetry starts retryTimer until the timer's onFinish runs. It
     * decides whether scheduleRetry starts the timer or restarts it.
     */
    private boolean retryScheduled = false;
    /**
     * Holds the last value passed to scheduleRetry. The most recent caller decides whether the
     * next expiry flushes the whole retry queue or at most 31 ids.
     */
    private boolean retryAllPending = false;

    /**
     * Builds every collaborator eagerly. The account store and the VoIP call session are left
     * unset, because they need a stored or freshly authorized account; loadAccount,
     * storeAuthorization and onAccountVerified fill them in.
     */
    private AccountManager(PrividorApplication app, PrividorClient apiClient, RealTimeClient rtClient,
                            EmailMessagesClient emailsClient, ScheduledExecutorService exec) {
        this.app = app;
        this.mainHandler = new Handler();
        this.apiClient = apiClient;
        this.realTimeClient = rtClient;
        this.emailClient = emailsClient;
        this.executor = exec;
        this.syncManager = new SyncManager();
        this.accountPrefs = new Preferences(app);
        this.dispatcher = new TaskScheduler();
        ImageService imageService = new ImageService(app);
        // The display is measured once, before the image service is kept and shared through
        // getPhotoManager.
        imageService.measureDisplay();
        this.photoManager = imageService;
        this.activityTracker = new AppLifecycleTracker(app);
        this.tracker = new PlayServicesChecker();
        this.signupManager = new SignupTokenFunction();
        // The private bus drops events that have no subscriber silently: it neither logs them nor
        // posts a NoSubscriberEvent. It does log exceptions thrown inside subscribers.
        EventBusBuilder busBuilder = EventBus.builder();
        busBuilder.logNoSubscriberMessages(false);
        busBuilder.sendNoSubscriberEvent(false);
        busBuilder.logSubscriberExceptions(true);
        this.eventBus = busBuilder.build();
        this.profileManager = new ConfirmationReminderScheduler();
        this.locationManager = new LocationTracker(app);
        this.permissionManager = new PermissionHelper(app);
        this.callRouter = new CallLauncher();
        this.contacts = new AddressBookContactsProvider(app);
        this.groupCallFragment = new GroupCallInProgressFragment();

        // These static helpers get the application context as part of construction, so create must
        // have run before they are used.
        IoUtils.init(app);
        MediaUriResolver.init(app);
        ImageLoader.init(app);
    }

    /**
     * Needs a non-null account store (address and token provider). Only onAccountVerified
     * calls it.
     */
    private VoipCallManager createVoipCallManager() {
        // The store supplies the token provider and the sender address, so a null account here
        // would fail. onAccountVerified calls this only after the store has been opened.
        CallNotificationManager notificationManager =
                new CallNotificationManager(app.getApplicationContext(), permissionManager);
        CallProvider callProvider = new CallProvider(getApiClient());
        TwilioTokenProvider tokenProvider =
                new TwilioTokenProvider(getApiClient(), account);
        OutgoingCallSenderImpl outgoingCallSender =
                new OutgoingCallSenderImpl(getRealTimeClient(), getEventBus(), account.getEmailAddress());

        // Takes the context through getInstance().getContext(). This is the same application
        // object as app once this manager is the registered instance.
        return new VoipCallManager(
                        getInstance().getContext(),
                        notificationManager,
                        outgoingCallSender,
                        callProvider,
                        tokenProvider,
                        eventBus,
                        executor);
    }

    /**
     * isAppBackground is checked first, so in the background the check is skipped and nothing
     * throws. Otherwise it throws when the caller is running on the main Looper.
     */
    public static void assertNotOnMainThread()
    {
        if (!isAppBackground() && AccountManager.isOnMainThread())
        {
            throw new IllegalStateException("This method should not be called from the main/UI thread.");
        }
    }

    /**
     * Mirror of assertNotOnMainThread. The check is skipped in the background, and otherwise it
     * throws when the caller is on any Looper other than the main one, or on none.
     */
    public static void assertOnMainThread()
    {
        if (!isAppBackground() && !AccountManager.isOnMainThread())
        {
            throw new IllegalStateException("This method should only be called from the main/UI thread.");
        }
    }

    /**
     * Clears per-user local preferences.  Performed on sign-out.
     */
    private void initFeatures() {
        // Each helper is created only to clear its stored data. signOut calls this before it
        // destroys the account store.
        new BulletinCache().clear();
        new DndPreferences().clearDoNotDisturb();
        new VoiceAssistPrefs().clear();
        new BulletinEditTracker().clearEditedFlag();
        new BulletinDraftProvider(getContext()).clearDraft();
        GroupCallSettings.getInstance().clear();
    }

    /**
     * Clears the temporarily stored first and last name.
     */
    private void clearAccountPreferences() {
        accountPrefs.setTempFirstName(null);
        accountPrefs.setTempLastName(null);
    }

    /**
     * Fails fast through Preconditions.checkNotNull while create has not run yet.
     */
    public static AccountManager getInstance() {
        Preconditions.checkNotNull(instance, "Account has not been initialized!");
        return instance;
    }

    public static boolean isAppForeground() {
        return getInstance().app.isInForeground();
    }

    public static boolean isAppVisible() {
        return getInstance().app.isInForeground();
    }

    public static boolean isDebug() {
        return getInstance().app.isDebugBuild();
    }

    public boolean areBadgesEnabled() {
        return NotificationManagerCompat.from(app).areNotificationsEnabled();
    }

    public static boolean isAppBackground() {
        return getInstance().app.isBackground();
    }

    /**
     * Returns if the current thread is the main/UI thread.
     */
    public static boolean isOnMainThread() {
        // Compares Looper identity. A thread without a Looper gets null from myLooper and so
        // counts as off the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Uploads an avatar that was picked before verification. While unverified, setProfilePhoto
     * only stores the Uri. This runs from onAccountVerified, after both callers have set state 6,
     * so setProfilePhoto now takes the upload path. The badge flag is written to the account
     * settings on the executor.
     */
    private void syncProfilePhotoBadge()
    {
        Uri avatarUri = accountPrefs.getAvatarUri();
        if (avatarUri != null)
        {
            getInstance().updateAccountPreferences("hasSeenProfilePhotoBadge", true);
            setProfilePhoto(avatarUri, true);
        }
    }

    /**
     * Example: version code 42 and device id abc give android:42:abc. The last part comes from
     * getAccountAddress, which reads the device id preference and not the email address.
     */
    public String getUserAgent() {
        return String.format("android:%s:%s", Integer.toString(app.getVersionCode()), getAccountAddress());
    }

    public int getState() {
        return state.get();
    }

    public VoipCallManager getCallSession() {
        return this.callSession;
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public TwilioCallSession getCallManager() {
        if (callManager == null) {
            callManager = new TwilioCallSession(app.getApplicationContext());
        }
        return callManager;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public ImageService getPhotoManager() { return photoManager; }

    public boolean hasAccountData() {
        return account != null;
    }

    public boolean isAwaitingDomain() {
        return state.get() == 4;
    }

    public boolean isPendingAuthorization() {
        return state.get() == 3;
    }

    public boolean isNeedsReauth() {
        return state.get() == 7;
    }

    public boolean isSignedOut() {
        return state.get() == 2;
    }

    public boolean isSigningIn() {
        return state.get() == 1;
    }
    public boolean isRealTimeConnected() { return realTimeClient.isConnected(); }
    /**
     * True when either the TwilioCallSession reports a connection or the VoIP manager has an
     * active call. Because getCallManager creates the session if it is missing, calling this can
     * create it.
     */
    public boolean isInCall()
    {
        VoipCallManager session = getCallSession();
        return getCallManager().isConnected() ||
                (session != null && session.getActiveCall() != null);
    }
        /**
         * State 0 is the starting value, before loadAccount has run.
         */
        public boolean isIdle() {
        return state.get() == 0;
    }

    /**
     * True for every state except 6, including signing in, awaiting domain and verifying.
     */
    public boolean isNotVerified() { return !isVerified(); }

    public boolean isProfilePhotoBusy() { return this.profilePhotoBusy; }

    public boolean isVerified() { return state.get() == 6; }

    public boolean isVerifying() { return state.get() == 5; }

    public AppLifecycleTracker getActivityTracker() { return activityTracker; }

    /**
     * Restores the stored account, if there is one, and moves to the matching state.
     */
    public void loadAccount() {
        // Only a call that finds the state idle goes on. Repeated or concurrent calls see the
        // state already past 0 and return without doing anything.
        if (!compareAndSetState(0, 1)) {
            return;
        }
        Set<String> emails = accountPrefs.getEmails();
        // No stored email means there is no account, so the state becomes 2 (signed out).
        if (emails.isEmpty()) {
            setState(2);
        } else {
            // With more than one stored email, all of them are removed before the exception is
            // thrown. A later load on a fresh manager then finds none and goes to state 2.
            if (emails.size() != 1) {
                for (String email : emails) {
                    accountPrefs.removeEmail(email);
                }
                throw new UnsupportedOperationException("Multiple accounts not yet supported");
            }
            String email = emails.iterator().next();
            // Reopens the cache database that belongs to this email address.
            account = ConversationStore.openExisting(app, CacheDatabaseHelper.getInstance(app, email));
            AuthorizationInfo authorization = account.getAccount();
            // An expired authorization sets 7 first, because signOut accepts state 7. Since the
            // state is not 6, signOut skips revoking the token on the server, and the load ends in
            // state 2.
            if (authorization.isExpired()) {
                setState(7);
                signOut();
            } else if (authorization.isVerified()) {
                setState(6);
                onAccountVerified();
            } else {
                setState(4);
            }
        }
    }

    public TaskScheduler getDispatcher() { return dispatcher; }

    public LocationTracker getLocationManager() { return locationManager; }

    /**
     * Commits the archive state of each recently archived conversation, unless it has been
     * unarchived since. archiveConversation runs this before archiving another conversation.
     */
    public void syncConversations() {
        for (ConversationInfo record : account.queryConversationList(
                ConversationQuery.INSTANCE.whereRecentlyArchived())) {
            updateArchivedConversation(record);
        }
    }

    /**
     * Sets up the session for a verified account.
     */
    void onAccountVerified() {
        // The auth token is set on the API client before the sync, contact sync and photo upload
        // below are started. Both callers set state 6 beforehand, so syncProfilePhotoBadge uploads
        // the photo instead of only storing its Uri. The VoIP manager is created last and reads
        // the store's address.
        account.recordFirstLaunch();
        clearAccountPreferences();
        apiClient.setAuthToken(account.getAccount().getAccessToken());
        syncProfilePhotoBadge();
        // The MQTT connect job is scheduled only while the app is not in the background.
        if (!isAppBackground()) {
            MqttConnectJob.scheduleJob();
        }
        AppLogger.setUser(account.getCurrentContact(), getContext());
        syncManager.startSync();
        syncManager.startPolling();
        scheduleContactSync();
        EventsUploadService.scheduleUploads(app, true);
        MessageDeletionService.scheduleDeletion(app, true);
        callSession = createVoipCallManager();
    }

    /**
     * True only while retryCount equals exactly 10.
     */
    public boolean isRetryLimitReached() {
        return retryCount == 10;
    }

    public PermissionHelper getPermissionManager() {
        return permissionManager;
    }

    public Long pollOutgoingMessageId() {
        return outgoingMessageIds.poll();
    }

    public Preferences getAccountPrefs() {
        return accountPrefs;
    }

    /** Registers the new Twilio Voice token for calls pushed over FCM. */
    public void onVoipTokenChanged() {
        // A zero delay through schedule makes the task run as soon as an executor thread is free.
        executor.schedule(new VoiceRegisterTask(), 0L, TimeUnit.NANOSECONDS);
    }

    public void schedulePushRegistration() {
        executor.schedule(new RegisterPushTask(), 0L, TimeUnit.NANOSECONDS);
    }

    public void removeProfilePhoto() {
        // Set before the task is submitted; onFinish clears it again.
        profilePhotoBusy = true;
        // If the task fails, nothing local has changed, so onError only shows a toast and posts
        // PhotoRemovalFailedEvent.
        executor.execute(new BaseTask() {
            @Override
            protected void onError(Exception exception) {
                showToastResource(R.string.profile_photo_removal_error);
                eventBus.post(new PhotoRemovalFailedEvent());
            }

            @Override
            protected void execute() throws Exception {
                // An empty avatar value asks the server to clear the photo. The returned talker is
                // saved, so the local primary contact matches the server.
                Talker talker = apiClient.updatePrimaryContactAvatar("").getTalker();
                account.saveContacts(Lists.asList(new Contact[]{Contact.fromTalker(talker)}));
            }

            @Override
            protected void onFinish() {
                profilePhotoBusy = false;
            }
        });
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * True for counts 0 through 9. Ten rounds or more stop further retries.
     */
    public boolean canRetry() {
        return retryCount < 10;
    }

    /**
     * After shutdown, every method here that submits to the executor gets its task rejected, as
     * the ExecutorService contract requires.
     */
    public void shutdownExecutor() {
        executor.shutdown();
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * synchronized, so two sign-outs cannot interleave. A second call returns at once because the
     * state is already 2. Only states 4, 6 and 7 may sign out; any other state throws
     * IllegalStateException.
     */
    public synchronized void signOut() {
        if (isSignedOut()) {
            return;
        }
        if (!isAwaitingDomain() && !isVerified() && !isNeedsReauth()) {
            throw new IllegalStateException("Cannot delete account in state: " + getState());
        }
        AppLogger.logInfo(LOG_TAG, "User has signed out.");
        NotificationHelper.cancelAll(getContext());
        // The token is revoked on the server only for a verified account. It is captured now and
        // sent asynchronously, because apiClient's token is cleared a few steps later.
        if (isVerified()) {
            deleteAuthorization(account.getAccount().getAccessToken());
        }
        // The state moves to 2 before the teardown, so isSignedOut is already true while the store
        // is still being dismantled.
        setState(2);
        syncManager.stopSync();
        syncManager.resetSyncState();
        outgoingMessageIds.clear();
        retryQueue.clear();
        apiClient.setAuthToken(null);
        // The address is read here because the account store is destroyed and set to null
        // further down. After that, requireAccountData throws DatabaseUnavailableException.
        String email = account.getEmailAddress();
        // The presence sent with the disconnect follows the app: AVAILABLE while it is in the
        // foreground, UNAVAILABLE otherwise.
        realTimeClient.disconnect(email,
                activityTracker.isInForeground() ? PresenceOuterClass.Presence.AvailableStatus.AVAILABLE
                : PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE);
        // With the email removed, the next loadAccount finds no account and goes to state 2.
        accountPrefs.removeEmail(account.getEmailAddress());
        accountPrefs.setTempPhoneCountry(null);
        accountPrefs.setTempPhoneNumber(null);
        initFeatures();
        // After this the store is gone. requireAccountData throws, and any method that uses
        // account directly would hit null.
        account.destroy();
        account = null;
        // Passing false unschedules the event upload and message deletion jobs that
        // onAccountVerified scheduled with true.
        EventsUploadService.scheduleUploads(app, false);
        MessageDeletionService.scheduleDeletion(app, false);
        if (callSession != null) {
            callSession.release();
        }
        callSession = null;
    }

    /**
     * Stores the phone number the server returns, instead of clearing it locally, then drops the
     * temporary phone fields. Success posts PhoneNumberDeletedEvent with null, and failure posts
     * it with the wrapped exception.
     */
    public void deletePhoneNumber() {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception) {
                eventBus.post(new PhoneNumberDeletedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                PhoneNumberAuthorizationEnvelope envelope = getApiClient().deletePhoneNumber();
                account.setPhoneNumber(envelope.getTalker().getPhoneNumber());
                accountPrefs.setTempPhoneNumber(null);
                accountPrefs.setTempPhoneCountry(null);
                eventBus.post(new PhoneNumberDeletedEvent(null));
            }
        });
    }

    /**
     * Does nothing when not connected. Otherwise it reads the address from the store, so an
     * account must exist.
     */
    public void disconnectRealTime() {
        Log.d("MQTT debug ", "is client connected :" + realTimeClient.isConnected());
        if (realTimeClient.isConnected()) {
            String subscription = account.getEmailAddress();
            realTimeClient.disconnect(subscription,
                    activityTracker.isInForeground() ? PresenceOuterClass.Presence.AvailableStatus.AVAILABLE
                    : PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE);
        }
    }

    /**
     * Deletes on the server first; the local Salesforce account is cleared only if that succeeds.
     * Only a failure posts a SalesforceAccountResult.
     */
    public void deleteSalesforceAccount() {
        executor.execute(new BaseTask() {
            @Override
            protected void onError(Exception exception) {
                AccountManager.getInstance().getEventBus().post(
                        new SalesforceAccountResult(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                apiClient.deleteSalesforceAccount();
                account.setSalesforceAccount((SalesforceAccount) null);
            }
        });
    }

    /**
     * Each call builds a new manager and makes it the instance returned by getInstance. It is
     * synchronized on the class.
     */
    public static synchronized AccountManager create(PrividorApplication app,
                                                      PrividorClient apiClient, RealTimeClient client,
                                                      EmailMessagesClient emailClient,
                                                      ScheduledExecutorService exec) {
        instance = new AccountManager(app, apiClient, client, emailClient, exec);
        return instance;
    }

    /**
     * Removes a talker from the favorites.  On failure the local favorite is restored.
     */
    public void removeFavoriteTalker(final long contactId)
    {
        getExecutor().execute(new BaseTask() {

            @Override
            protected void onError(Exception exception)
            {
                // Restores the favorite with addFavoriteContactIfMissing, so repeated failures
                // cannot add the contact twice.
                requireAccountData().addFavoriteContactIfMissing(contactId);
                eventBus.post(new RemoveFavoriteFailedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception
            {
                // The address is looked up from the local contact id. The returned talker is
                // saved, so the local favorite state follows the server.
                TalkerEnvelope envelope = getApiClient().deleteFavoriteTalker(
                        account.getContactById(contactId).getAddress());
                requireAccountData().saveContacts(toTalkerList(envelope.getTalker()));
            }
        });
    }

    /**
     * The local unarchive comes first, by local id. UnarchiveTask then sends the change to the
     * server by remote id.
     */
    public void unarchiveConversation(final ConversationInfo record) {
        account.setConversationUnarchived(record.getLocalId());
        getExecutor().execute(new UnarchiveTask(record.getRemoteId()));
    }

    /**
     * A muted-until value of 0 means not muted. MuteChangedEvent lets open screens refresh before
     * the server call has finished.
     */
    public void unmuteConversation(final ConversationInfo conversation) {
        account.setConversationMutedUntil(conversation.getLocalId(), 0);
        eventBus.post(new MuteChangedEvent(conversation.getLocalId()));
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception
            {
                getApiClient().unmuteConversation(conversation.getRemoteId());
            }
        });
    }

    /**
     * Marks the participation and the messages as read up to time, clears the conversation flag,
     * and then sends the same time to the server.
     */
    public void updateParticipation(final ConversationInfo conversation, final long time) {
        account.setParticipationRead(conversation.getLocalId(), time);
        account.setMessageRead(conversation.getLocalId(), time);
        account.setConversationFlag(conversation.getLocalId(), false);
        getExecutor().execute(new UpdateParticipationTask(conversation, time));
    }

    /**
     * Stickers are sent as image messages built from the URL.
     */
    public long sendStickerMessage(final ConversationInfo conversation, String stickerUrl) {
        MessageInfo message = MessageInfo.createImageFromUrl(stickerUrl);
        return sendMessage(conversation, message);
    }

    public boolean compareAndSetState(int expectedState, int newState) {
        return state.compareAndSet(expectedState, newState);
    }

    public long sendDocumentMessage(final ConversationInfo conversation, String documentUrl) {
        MessageInfo message = MessageInfo.createFileFromUrl(documentUrl);
        return sendMessage(conversation, message);
    }

    /**
     * Authorizes the contact's address with the given schemes.
     */
    public void authorizeEmails(final Contact contact, final List<String> schemes) {
        // Authorization can only start from signed out (2). The atomic move to 3 makes a second
        // concurrent attempt fail with an AuthorizationResultEvent error.
        if (!compareAndSetState(2, 3)) {
            eventBus.post(new AuthorizationResultEvent(null, new PrividorException("Account is in an unexpected state")));
            return;
        }
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onFinish() {
                // If the task ends still in state 3, no authorization was stored, because
                // storeAuthorization moves the state to 4. The state goes back to 2, and signOut
                // then sees 2 and returns at once.
                if (compareAndSetState(3, 2)) {
                    signOut();
                }
            }

            @Override
            public void execute() {
                Authorization authorization = new Authorization(schemes);
                authorization.setAddress(contact.getAddress());
                // The device is identified by the stored device id, not by the email address.
                authorization.setDevice(new Device(getAccountAddress()));
                try {
                    AuthorizationEnvelope envelope = getApiClient().authorize(authorization);
                    // When the server demands Salesforce OAuth, nothing is stored and listeners
                    // are told to start the Salesforce login. onFinish then returns the state to
                    // 2.
                    if (envelope.getAuthorization() != null && envelope.getAuthorization().getScheme() != null) {
                        Scheme scheme = envelope.getAuthorization().getScheme();
                        if (scheme != null && scheme.getType() != null
                                && scheme.getType().equals(AuthorizationInfo.SchemeType.salesforce_auth)
                                && scheme.getEnforceOauth()) {
                            new PrividorException("User needs to login with salesforce");
                            eventBus.post(new SalesforceSignInRequiredEvent());
                            return;
                        }
                    }
                    // Storing moves the state to 4, so onFinish's compare from 3 fails and the new
                    // account stays.
                    storeAuthorization(envelope.getAuthorization());
                    eventBus.post(new AuthorizationResultEvent(
                            AuthorizationInfo.fromAuthorization(envelope.getAuthorization()), null));
                } catch (Exception e) {
                    // Any failure before storeAuthorization completes leaves the state at 3, which
                    // onFinish resets to 2.
                    AppLogger.logError(LOG_TAG, "Failed to create domain", e);
                    eventBus.post(new AuthorizationResultEvent(null, PrividorException.wrap(e)));
                }
            }
        });
    }

    /**
     * Locally the read marker is set to 0 and the flag to true, and MarkUnreadTask then sends the
     * change to the server.
     */
    public void markConversationUnread(final ConversationInfo conversation) {
        account.setParticipationRead(conversation.getLocalId(), 0);
        account.setConversationFlag(conversation.getLocalId(), true);
        getExecutor().execute(new MarkUnreadTask(conversation));
    }

    /**
     * Regenerates the share URL of a conversation.  Shows an error if the URL did not change.
     */
    public void resetShareUrl(final long conversationId) {
        // The old share URL is captured first. Whether the request succeeds, fails with
        // ApiException or throws anything else, the end event is posted, and the error toast is
        // shown if the stored URL still equals the old one. Only a throwable that is not an
        // ApiException is rethrown, after that handling.
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                String shareUrl = requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl();
                try {
                    ConversationEnvelope envelope = getApiClient().regenerateShareUrl(conversationId);
                    if (envelope != null && envelope.getConversation() != null) {
                        requireAccountData().saveConversation(
                            envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    }
                } catch (ApiException ae) {
                    // The ApiException is handled here and not rethrown, so it never reaches
                    // BaseTask's own error handling.
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (shareUrl != null
                            && shareUrl.equals(requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl())) {
                        showToastResource(R.string.invitation_link_reset_error_toast);
                    }
                    return;
                } catch (Throwable t) {
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (shareUrl != null
                            && shareUrl.equals(requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl())) {
                        showToastResource(R.string.invitation_link_reset_error_toast);
                    }
                    throw t;
                }
                eventBus.post(new InvitationLinkChangeEndedEvent());
                if (shareUrl != null
                        && shareUrl.equals(requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl())) {
                    showToastResource(R.string.invitation_link_reset_error_toast);
                }
            }
        });
    }

    /**
     * Leave the conversation with the given local id.
     */
    public void leaveConversation(long id) {
        // A local delete only. deleteConversation calls this after the server request.
        account.deleteConversation(id);
        showToastResource(R.string.alert_left_conversation);
    }

    /**
     * Archive a conversation locally and, if it exists on the server, remotely.
     *
     * @param conversationInfo
     */
    public void archiveConversation(ConversationInfo conversationInfo) {
        // Pending recent archives are committed before this conversation is archived.
        syncConversations();
        // Database changes first
        long conversationId = conversationInfo.getLocalId();
        account.archiveConversation(conversationId);

        // Api network changes next.
        if (conversationInfo.getRemoteId() != 0) {
            // A remote id of 0 marks a conversation that is not on the server yet, so only the
            // local archive happens.
            getExecutor().execute(new ArchiveTask(conversationInfo.getRemoteId()));
        }
    }

    /**
     * Opens a new ConversationStore for the authorized address and replaces the account field. It
     * records the email so loadAccount can reopen the store. The talker's verified flag is copied
     * only when the server sent one. It always ends in state 4, whatever the state was before.
     */
    private void storeAuthorization(Authorization authorization) {
        AuthorizationInfo auth = AuthorizationInfo.fromAuthorization(authorization);
        Contact.ContactBuilder builder = Contact.newBuilder(authorization.getAddress());

        Talker talker = authorization.getTalker();
        if (talker != null && talker.getVerified() != null) {
            builder.setVerified(talker.getVerified());
        }

        this.account = ConversationStore.open(app, auth, builder.build());
        accountPrefs.addEmail(authorization.getAddress());

        setState(4);
    }

    /**
     * Leaves on the server first, and deletes locally only after the request.
     */
    public void deleteConversation(final ConversationInfo record) {

        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    getApiClient().deleteConversation(record.getRemoteId()); // leave group
                    leaveConversation(record.getLocalId());
                } catch (ApiException exc) {
                    // Not found counts as already left, so the local conversation is deleted
                    // anyway. Any other API error keeps it and posts ConversationSyncResult.
                    if (exc.isNotFound()) {
                        leaveConversation(record.getLocalId());
                    } else {
                        showToastResource(R.string.alert_unable_to_leave_conversation);
                        eventBus.post(new ConversationSyncResult());
                    }
                }
            }
        });
    }

    /**
     * GIFs are sent as file messages built from the image source.
     */
    public long sendGifMessage(final ConversationInfo conversation, ImageService.ImageSource gifUrl, long timestamp) {
        MessageInfo message = MessageInfo.createFileFromSource(gifUrl);
        return sendMessage(conversation, message);
    }

    /**
     * Leaves a conversation but shows Toast with provided title
     */
    public void leaveConversationWithToast(final ConversationInfo record, final String title) {

        // Same flow as deleteConversation, but it deletes through the store directly and shows the
        // done toast formatted with title.
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    getApiClient().deleteConversation(record.getRemoteId()); // leave group
                    account.deleteConversation(record.getLocalId());
                    showToast(getContext().getString(R.string.request_done_toast_text, title));
                } catch (ApiException exc) {
                    if (exc.isNotFound()) {
                        account.deleteConversation(record.getLocalId());
                        showToast(getContext().getString(R.string.request_done_toast_text, title));
                    } else {
                        showToastResource(R.string.alert_unable_to_leave_conversation);
                        eventBus.post(new ConversationSyncResult());
                    }
                }
            }
        });
    }

    /**
     * Same structure as resetShareUrl. Here the disable error toast appears when the conversation
     * still has a share URL and sharing is disabled.
     */
    public void unshareConversation(final long conversationId) {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    ConversationEnvelope envelope = getApiClient().unshareConversation(conversationId);
                    if (envelope != null && envelope.getConversation() != null) {
                        requireAccountData().saveConversation(
                            envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    }
                } catch(ApiException ae) {
                    // ApiException is swallowed after posting the end event. Any other throwable
                    // also gets the event and the toast check, and is then rethrown.
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() != null
                    && requireAccountData().isConversationSharingDisabled()) {
                        showToastResource(R.string.invitation_link_disable_error_toast);
                    }
                    return;
                } catch (Throwable t) {
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() != null
                            && requireAccountData().isConversationSharingDisabled()) {
                        showToastResource(R.string.invitation_link_disable_error_toast);
                    }
                    throw t;
                }
                eventBus.post(new InvitationLinkChangeEndedEvent());
                if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() != null
                        && requireAccountData().isConversationSharingDisabled()) {
                    showToastResource(R.string.invitation_link_disable_error_toast);
                }
            }
        });
    }

    /**
     * Mirror of unshareConversation. Here the enable error toast appears when the conversation
     * still has no share URL and sharing is disabled.
     */
    public void shareConversation(final long conversationId) {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    ConversationEnvelope envelope = getApiClient().shareConversation(conversationId);
                    if (envelope != null && envelope.getConversation() != null) {
                        requireAccountData().saveConversation(
                        envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    }
                } catch(ApiException ae) {
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() == null
                            && requireAccountData().isConversationSharingDisabled()) {
                        showToastResource(R.string.invitation_link_enable_error_toast);
                    }
                    return;
                } catch (Throwable t) {
                    eventBus.post(new InvitationLinkChangeEndedEvent());
                    if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() == null
                            && requireAccountData().isConversationSharingDisabled()) {
                        showToastResource(R.string.invitation_link_enable_error_toast);
                    }
                    throw t;
                }
                eventBus.post(new InvitationLinkChangeEndedEvent());
                if (requireAccountData().getConversationRecordByRemote(conversationId).getShareUrl() == null
                        && requireAccountData().isConversationSharingDisabled()) {
                    showToastResource(R.string.invitation_link_enable_error_toast);
                }
            }
        });
    }

    public long sendFileMessage(ConversationInfo conversation, ImageService.ImageSource source, long timestamp) {
        MessageInfo message;
        // A timestamp of 0 or less uses the creator without a time; for example 0 goes to
        // createFileFromSource, and 1700 goes to createFileFromSourceAt.
        if (timestamp <= 0) {
            message = MessageInfo.createFileFromSource(source);
        } else {
            message = MessageInfo.createFileFromSourceAt(source, timestamp);
        }
        return sendMessage(conversation, message);
    }

    /**
     * Validates and stores a message in the conversation, then queues it for sending.
     *
     * @return local id of the new message
     */
    private long sendMessage(ConversationInfo conversation, MessageInfo message) {
        // validateMessage throws a RuntimeException for content that is not rich, before anything
        // is written.
        validateMessage(message);
        // Sending into an archived conversation unarchives it first.
        if (conversation.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED) {
            account.setConversationUnarchived(conversation.getLocalId());
        }
        // The local id from the insert is both queued for SendMessageTask and returned to the
        // caller.
        long messageId = account.insertMessage(conversation.getLocalId(), message);
        enqueueMessageSend(messageId);
        return messageId;
    }

    /**
     * Authorizes the contact with a Google token, falling back to the other schemes.
     */
    public void authorizeWithGoogle(final Contact contact) {
        // Same guard as authorizeEmails: only a move from 2 to 3 lets the Google attempt start.
        if (!compareAndSetState(2, 3)) {
            eventBus.post(new AuthorizationResultEvent(null, new PrividorException("Account is in an unexpected state")));
            return;
        }
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception) {
                // Play services being unavailable, or a recoverable error without an intent, falls
                // back to the other schemes. A recoverable error with an intent is handed to the
                // UI through GoogleAuthRecoveryEvent. Any error that is not a GoogleAuthException
                // posts a failed AuthorizationResultEvent.
                if (exception instanceof UserRecoverableAuthException) {
                    // GooglePlayServicesAvailabilityException is a subclass of
                    // UserRecoverableAuthException, so it has to be tested inside this branch,
                    // before the intent path.
                    if (exception instanceof GooglePlayServicesAvailabilityException) {
                        AppLogger.logInfo(LOG_TAG, "Exception authorizing with Google: Google Play Service not available");
                        authorizeWithOtherSchemes(contact);
                    } else {
                        Intent intent = ((UserRecoverableAuthException) exception).getIntent();
                        if (intent != null) {
                            AppLogger.logInfo(LOG_TAG, "Exception authorizing with Google: user recoverable, stating intent " + intent);
                            eventBus.post(new GoogleAuthRecoveryEvent(intent, contact));
                        } else {
                            AppLogger.logInfo(LOG_TAG, "Exception authorizing with Google: user recoverable, but intent is null, retrying in all other schemes");
                            authorizeWithOtherSchemes(contact);
                        }
                    }
                } else if (exception instanceof GoogleAuthException) {
                    // UserRecoverableAuthException extends GoogleAuthException, so this branch
                    // only gets Google errors that cannot be recovered.
                    AppLogger.logInfo(LOG_TAG, "Exception authorizing with Google: not recoverable, retrying in all other schemes");
                    authorizeWithOtherSchemes(contact);
                } else {
                    AppLogger.logInfo(LOG_TAG, "Exception authorizing with Google: not sure what, onFailure");
                    eventBus.post(new AuthorizationResultEvent(null, PrividorException.wrap(exception)));
                }
            }

            @Override
            protected void logError(Exception exception) {
                // Recoverable Google errors are dealt with in onError, either by falling back or
                // by handing the intent to the user, so they are not reported as errors.
                if (exception instanceof UserRecoverableAuthException) {
                    return;
                }
                super.logError(exception);
            }

            @Override
            protected void execute() throws Exception {
                // signupManager returns a Google token for the address, or null, which sends the
                // flow to the other schemes.
                String token = signupManager.apply(contact.getAddress());
                if (token != null) {
                    Authorization authorization = new Authorization(Authorization.GOOGLE_SCHEME);
                    // The token is stored with a google: prefix and marked unverified. Storing it
                    // moves the state to 4, as on the email path.
                    authorization.setAccessToken("google:" + token);
                    authorization.setAddress(contact.getAddress());
                    authorization.setScheme(new Scheme(AuthorizationInfo.SchemeType.google_auth, Boolean.valueOf(false),
                            Boolean.valueOf(false), null, null, null));
                    authorization.setState(AuthorizationInfo.VerificationStatus.unverified);
                    storeAuthorization(authorization);
                    eventBus.post(new AuthorizationResultEvent(AuthorizationInfo.fromAuthorization(authorization), null));
                } else {
                    authorizeWithOtherSchemes(contact);
                }
            }

            @Override
            protected void onFinish() {
                // Same rollback as in authorizeEmails. Only an attempt that is still in state 3 at
                // the end returns to 2.
                if (compareAndSetState(3, 2)) {
                    signOut();
                }
            }
        });
    }

    /**
     * Changes the title of a conversation on the server.
     */
    public void updateConversationTitle(final ConversationInfo conversation, final String title) {
        // Titles longer than 255 characters are refused locally with a toast, and no request is
        // made; exactly 255 is allowed.
        if (title.length() > 255) {
            showToastResource(R.string.alert_title_too_long);
            return;
        }
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    // Any exception other than ApiException is not caught here and goes to
                    // BaseTask.
                    ConversationEnvelope envelope = getApiClient().updateConversationTitle(conversation.getRemoteId(), title);
                    requireAccountData().saveConversation(
                            envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    eventBus.post(new ConversationUpdateResult(null));
                } catch (ApiException e) {
                    // API errors go through handleApiError, which shows the title-failure toast
                    // for this request type, and are then posted as the result.
                    AppLogger.logError(LOG_TAG, "Error changing conversation title", e);
                    PrividorException error = PrividorException.wrap(e);
                    handleApiError(error);
                    eventBus.post(new ConversationUpdateResult(error));
                }
            }
        });
    }

    /**
     * Completes verification: it writes the authorization, primary contact, subscription and
     * memberships into the current store, then sets 6 and runs onAccountVerified. account must
     * already be open, which is why uploadSalesforceSignIn calls storeAuthorization first.
     */
    private void storeAuthorizationEnvelope(AuthorizationEnvelope envelope) {
        Authorization authorization = envelope.getAuthorization();
        AuthorizationInfo auth = AuthorizationInfo.fromAuthorization(authorization);
        Contact contact = Contact.fromTalker(authorization.getTalker());
        account.setAuthorization(auth);
        account.saveContacts(Lists.asList(new Contact[]{contact}));
        account.setSubscription(authorization.getTalker().getSubscription());
        if (authorization.getMemberships() != null) {
            new MembershipRepository(requireAccountData().getDatabase()).store(authorization.getMemberships());
        }
        setState(6);
        onAccountVerified();
    }

    /**
     * Also drops any avatar Uri stored before verification, so syncProfilePhotoBadge will not
     * upload it later.
     */
    public void setProfilePhotoBusy(boolean value) {
        this.profilePhotoBusy = value;
        if (accountPrefs.getAvatarUri() != null)
            accountPrefs.setAvatarUri(null);
    }

    /**
     * No compare-and-set guards this path. storeAuthorization opens the store (state 4), and
     * storeAuthorizationEnvelope then moves it to 6.
     */
    public void uploadSalesforceSignIn(final SalesforceCredentials credentials) {
        executor.execute(new BaseTask() {
            @Override
            protected void onError(Exception exception) {
                AccountManager.getInstance().getEventBus().post(
                        new SalesforceAccountResult(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {

                try {
                    // Errors inside this try are posted as a failed AuthorizationResultEvent, not
                    // as a SalesforceAccountResult.
                    AuthorizationEnvelope envelope = apiClient.uploadSalesforceSignInCredentials(credentials);
                    storeAuthorization(envelope.getAuthorization());
                    storeAuthorizationEnvelope(envelope);
                    eventBus.post(new AuthorizationResultEvent(
                            AuthorizationInfo.fromAuthorization(envelope.getAuthorization()), null));
                } catch (Exception e) {
                    AppLogger.logError(LOG_TAG, "Failed to create domain", e);
                    eventBus.post(new AuthorizationResultEvent(null, PrividorException.wrap(e)));
                }
            }
        });
    }

    // Network Methods
    public void handleAuthError(ApiException error) {
        // Acts only when the error carries an envelope, which is cast to AuthorizationEnvelope.
        AuthorizationEnvelope envelope = (AuthorizationEnvelope) error.getEnvelope();
        if (envelope != null) {
            AuthorizationInfo responseAuthorization =
                    AuthorizationInfo.fromAuthorization(envelope.getAuthorization());
           // Google-scheme accounts always go to 7. Others store the returned authorization and
           // move to 7 only if it has expired.
           if (AuthorizationInfo.SchemeType.google_auth == this.account.getAccount().getSchemeType()) {
               setState(7);
           } else if (responseAuthorization != null) {
               account.setAuthorization(responseAuthorization);
               if (responseAuthorization.isExpired()) {
                   setState(7);
               }
           }
        }
    }

    /**
     * Exceptions that are not ApiException are ignored. For API errors, the request type chooses
     * the toast; request types without a case show nothing.
     */
    public void handleApiError(PrividorException e) {
        if (e instanceof ApiException) {
            ApiException error = (ApiException) e;
            // For SEND_MESSAGE and CREATE_CONVERSATION: an unknown host gives the throttled
            // network toast, too many requests gives the limit toast, unprocessable with a message
            // shows the server text, not found shows nothing, and anything else shows the generic
            // failure.
            switch (error.getRequestType()) {
                case UPDATE_PRIMARY_CONTACT_NAME:
                    showToastResource(R.string.edit_profile_failure_message);
                    break;
                case UPDATE_CONVERSATION_TITLE:
                    showToastResource(R.string.conversation_change_title_failure_message);
                    break;
                case SEND_MESSAGE:
                case CREATE_CONVERSATION:
                    if (e.isUnknownHost()) {
                        // Throttles the network toast to one per 200 ms. Failures at 0 ms and 150
                        // ms show one toast; a third at 260 ms shows another, because 260 minus 0
                        // is more than 200.
                        if (System.currentTimeMillis() - lastSendErrorTime > 200) {
                            showToastResource(R.string.message_send_failed_network_unavailable_toast);
                            this.lastSendErrorTime = System.currentTimeMillis();
                        }
                    } else if (error.isTooManyRequests()) {
                        showToastResource(R.string.message_send_limit_toast);
                    } else if (error.isUnprocessable() && e.getMessage() != null) {
                        showToast(e.getMessage());
                    } else if (! error.isNotFound()) {
                        showToastResource(R.string.message_send_failed_toast);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Display a generic error message.
     */
    public void showToastResource(final int displayMessageResourceId) {
        // Can be called from executor threads, because the toast is posted to mainHandler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toaster.showShortToastRes(app, displayMessageResourceId);
            }
        });
    }


    /* Helper Methods */
    public static <T>WeakReference<T> toWeakReference(T object) {
        // Wraps the object in a new WeakReference, which does not keep it from being garbage
        // collected.
        return new WeakReference<T>(object);
    }

    /**
     * Show a toast to the user.
     */
    public void showToast(final String message) {
        // The message string is captured and shown later on mainHandler's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toaster.showShortToast(app, message);
            }
        });
    }

    /* Execution Methods */

    public void updatePushToken(String token) {
        String currentToken = getPushToken();
        int tokenAppVersion = getPushTokenAppVersion();
        int appVersion = app.getVersionCode();
        // Skips only when a token is stored, it equals the new one and it was registered by the
        // same version code. The same token after an update from version 41 to 42 is registered
        // again.
        if (!StringUtils.isEmpty(currentToken) && currentToken.equals(token) && tokenAppVersion == appVersion) {
            AppLogger.logInfo(LOG_TAG, "FCM token is already up-to-date");
            return;
        }

        // ChangeSettingTask gets both the token and the current version code, to be stored
        // together.
        ChangeSettingTask task = new ChangeSettingTask(token, appVersion);
        executor.schedule(task, 0, TimeUnit.NANOSECONDS);
        AppLogger.logInfo(LOG_TAG, "Updated FCM token");
    }

    /**
     * Removes each conversation matched by the archived-state query unless it is unarchived.
     */
    public void restoreConversationStates() {
        for (ConversationInfo record : account.queryConversationList(ConversationQuery.INSTANCE.whereArchivedStateAny())) {
            removeConversation(record, false);
        }
    }

    /**
     * Send a text message.
     *
     * @param conversationId the conversation to send the message to.
     */
    public long sendTextMessage(ConversationInfo conversationId, String body) {
        MessageInfo message = MessageInfo.createText(body);
        return sendMessage(conversationId, message);
    }

    /**
     * Forces state 2 so that authorizeEmails' compare from 2 to 3 succeeds even when called from
     * inside the Google task, where the state is 3.
     */
    private void authorizeWithOtherSchemes(Contact contact) {
        setState(2);
        authorizeEmails(contact, Authorization.SSO_AND_CODE_MODE_AND_SF_SCHEMES);
    }

    public CallLauncher getCallRouter() { return callRouter; }

    public PrividorClient getApiClient() {
        return this.apiClient;
    }

    /**
     * The token is passed in rather than read later, because signOut clears the client token and
     * destroys the store right after submitting this task.
     */
    private void deleteAuthorization(final String authToken) {
        executor.execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                apiClient.deleteAuthorization(authToken);
            }
        });
    }

    /**
     * One id and one SendMessageTask per call, so the number of queued ids and the number of
     * submitted tasks stay equal.
     */
    private void enqueueMessageSend(long messageId) {
        outgoingMessageIds.add(messageId);
        getExecutor().execute(new SendMessageTask());
    }

    /**
     * Send an image message to a conversation.
     *
     * @param conversationId the conversation to send a message to
     * @param imageSource    the source of the image to send.
     * @param timestamp the message's timestamp.  Values {@code <= 0} use the creator without a timestamp.
     * @return id of the newly generated image message
     */
    public long sendImageMessage(ConversationInfo conversationId, ImageService.ImageSource imageSource,
                                  long timestamp) {
        MessageInfo message;
        if (timestamp <= 0) {
            message = MessageInfo.createImageFromSource(imageSource);
        } else {
            message = MessageInfo.createImageFromSourceAt(imageSource, timestamp);
        }
        return sendMessage(conversationId, message);
    }

    /**
     * Send an export request for a conversation.
     */
    public void exportConversation(final long conversationId)
    {
        getExecutor().execute(new BaseTask() {

            @Override
            protected void onError(Exception exception)
            {
                eventBus.post(new ConversationExportedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                getApiClient().exportConversation(conversationId);
                eventBus.post(new ConversationExportedEvent(null));
            }
        });
    }

    /**
     * Opens the {@link PhoneNumberConfirmationActivity} from the current activity.
     */
    public void showPhoneConfirmation(String phone)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                Activity activity = activityTracker.getCurrentActivity();
                if (activity != null && phone != null)
                {
                    activity.startActivity(PhoneNumberConfirmationActivity.createIntent(activity, phone));
                }
            }
        });
    }

    public void updateArchivedConversation(final ConversationInfo archivedRecord) {
        // Read the record again to get its current state.
        final ConversationInfo record = account.getConversationRecordById(archivedRecord.getLocalId());
        if (record.getArchivedState() == ConversationInfo.ArchiveState.UNARCHIVED) return;
        account.commitArchiveState(record.getLocalId());
    }

    /**
     * Send an audio message to a conversation.
     *
     * @param conversationId the conversation to send a message to
     * @param audioId        an identifier that was returned from an audio upload.
     * @return id of the newly generated audio message
     */
    public long sendAudioMessage(ConversationInfo conversationId, String audioId) {
        MessageInfo message = MessageInfo.createAudioFromUrl(audioId);
        return sendMessage(conversationId, message);
    }

    // re-enqueues queued retries; at most 31 unless all pending are requested
    private void retryPendingMessages(final boolean allPending) {
        // Every call counts as a round toward the limit of 10, even when the queue is empty.
        retryCount++;
        if (allPending) {
            while (retryQueue.peek() != null) {
                AppLogger.logDebug(LOG_TAG, "Retry: Retrying MessageID: " + retryQueue.peek());
                enqueueMessageSend(retryQueue.remove());
            }
        } else {
        int count = 0;
            // Example: with 40 ids queued and allPending false, 31 are resent and 9 stay queued
            // until a later scheduleRetry starts the timer again.
            while (retryQueue.peek() != null && count < 31) {
                AppLogger.logDebug(LOG_TAG, "Retry: Retrying MessageID: " + retryQueue.peek());
                enqueueMessageSend(retryQueue.remove());
                ++count;
            }
        }
    }

    public PrividorApplication getApplication() { return app; }

    /**
     * Sends a stored message again.
     */
    public void resendMessage(final ConversationInfo conversation, long localId) {
        // The message is reloaded by local id from the store, so its stored content is sent again.
        MessageInfo message = account.getMessageById(localId);

        sendMessageRecord(conversation, message);
    }

    /**
     * Marks a stored message as sending and queues it.
     */
    public void sendMessageRecord(final ConversationInfo conversation, MessageInfo message) {

        if (conversation.getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED) {
            account.setConversationUnarchived(conversation.getLocalId());
        }
        // State 2 is set on a copy built through toBuilder. The saved copy's local id is the one
        // that gets queued.
        MessageInfo.Builder logEntry = message.toBuilder();
        logEntry.setState(2);
        MessageInfo sendingMessage = logEntry.build();
        account.saveMessage(sendingMessage);

        // The conversation's summary title is rebuilt from this message, the current contact and
        // whether the conversation is one-to-one.
        String title = account.buildSummary(sendingMessage,
                account.getCurrentContact(), conversation.isOneToOne());
        account.setConversationTitle(sendingMessage.getConversationId(), title);

        enqueueMessageSend(sendingMessage.getLocalId());
    }

    // Helper Methods starting from this point
    private void validateMessage(MessageInfo message) {
        // Any message whose isRichContent is false throws, and the exception names the type.
        if (!message.isRichContent()) {
            throw new RuntimeException("Cannot send messages of type '" + message.getType() + "'");
        }
    }

    /**
     * enqueue message for SendMessageTask with the given request id
     */
    private void enqueueSend(long id, String requestId) {
        // Used only when a new conversation is created with its first message, so SendMessageTask
        // also gets the caller's request id.
        outgoingMessageIds.add(id);
        getExecutor().execute(new SendMessageTask(requestId));
    }

    /**
     * Queues a message for retry and restarts the retry timer.
     *
     * @param allMessages if {@code true}, all queued messages are retried at once.
     */
    public void scheduleRetry(long messageId, boolean allMessages) {
        // Adds the id and overwrites retryAllPending, so the last caller decides how much the next
        // round flushes.
        this.retryQueue.add(messageId);
        this.retryAllPending = allMessages;

        // Each call restarts the 29 s countdown, so a round fires 29 s after the latest failure.
        // Failures at t=0 and t=20 s give one round at t=49 s.
        if (!this.retryScheduled) {
            retryTimer.start();
            this.retryScheduled = true;
        } else {
            retryTimer.cancel();
            retryTimer.start();
        }
    }

    /**
     * A 29 s countdown with one-second ticks. The ticks do nothing; only onFinish acts.
     */
    private CountDownTimer retryTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(29), 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Cleared before the round, so a send that fails during it can start a fresh timer
            // through scheduleRetry.
            retryScheduled = false;
            AppLogger.logDebug(LOG_TAG,"Retry: Enqueue retry messages to send");
            retryPendingMessages(retryAllPending);
        }
    };

    /**
     * Adds talkers to a conversation on the server.
     */
    public void addTalkersToConversation(final long conversationId, final long[] talkerIds) {
        // AddParticipantsFinishedEvent is posted from finally, so it arrives after success, after
        // an API error and after any other exception.
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                try {
                    long remoteId = account.getRemoteConversationId(conversationId);
                    String[] addresses = account.getContactAddresses(talkerIds);
                    ConversationEnvelope envelope = getApiClient().addTalkersToConversation(remoteId, addresses);
                    requireAccountData().saveConversation(
                            envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    // A warning in the response meta is shown as a toast even though the request
                    // succeeded.
                    ApiWarning warning = envelope.getMeta().getWarning();
                    if (warning != null) {
                        showToast(warning.getMessage());
                    }
                } catch (ApiException exc) {
                    // Not found gets its own toast, unprocessable shows the server message, and
                    // every other API error gets the generic toast.
                    if (exc.isNotFound()) {
                        showToastResource(R.string.alert_unable_to_add_participations_not_network_error);
                    } else if (exc.isUnprocessable()) {
                        showToast(exc.getMessage());
                    } else {
                        showToastResource(R.string.alert_unable_to_add_participations);
                    }
                } finally {
                    eventBus.post(new AddParticipantsFinishedEvent());
                }
            }
        });
    }

    /**
     * Removes a talker from a conversation.  The local change is undone if the request fails.
     *
     * @param talkerId the id of the conversation's participant to delete.
     */
    public void removeTalker(final long conversationId, final long talkerId)
    {
        // The participant is removed locally first. Only an ApiException restores it;
        // ParticipantRemovalEndedEvent is posted in both cases.
        account.markParticipationRemoved(conversationId, talkerId);
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception
            {
                try
                {
                    long conversation_id = account.getRemoteConversationId(conversationId);

                    // Exactly one address is sent, looked up from the local talker id.
                    String[] talkerEmail = { account.findContact(talkerId).getAddress()};
                    ConversationEnvelope envelope =
                            getApiClient().deleteTalkersFromConversation(conversation_id, talkerEmail);

                    requireAccountData().saveConversation(
                            envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    eventBus.post(new ParticipantRemovalEndedEvent());
                } catch (ApiException exc) {
                    showToastResource(R.string.alert_unable_to_remove_participations);
                    account.restoreParticipation(conversationId, talkerId);
                    eventBus.post(new ParticipantRemovalEndedEvent());
                }
            }
        });
    }

    /**
     * Mutes a conversation for the given duration.
     */
    public void muteConversation(final ConversationInfo conversationId, final MuteDuration duration)
    {
        // The end time is computed once and used both for the local millis and for the request, so
        // the two agree.
        final DateTime now = DateTime.now();
        final DateTime until = computeMuteUntil(now, duration);

        account.setConversationMutedUntil(conversationId.getLocalId(), until.getMillis());
        eventBus.post(new MuteChangedEvent(conversationId.getLocalId()));

        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                getApiClient().muteConversation(conversationId.getRemoteId(), until);
            }
        });
    }

    /**
     * ONE_HOUR is now plus one hour. UNTIL_TOMORROW is 08:00 in now's zone, moved to the next day
     * if already past: 07:30 gives 08:00 today, 09:00 gives 08:00 tomorrow. Exactly 08:00:00.000
     * is not before now, so it returns now. Results change zone to UTC without changing the
     * instant.
     */
    static DateTime computeMuteUntil(DateTime now, MuteDuration duration) {
        if (duration == MuteDuration.ONE_HOUR) {
            return now.plusHours(1).withZone(DateTimeZone.UTC);
        } else if (duration == MuteDuration.UNTIL_TOMORROW) {
            // withTime keeps the date and zone of now and only replaces the time of day.
            DateTime tomorrow8am = now.withTime(8, 0, 0, 0);
            if (tomorrow8am.isBefore(now)) {
                tomorrow8am = tomorrow8am.plusDays(1);
            }
            return tomorrow8am.withZone(DateTimeZone.UTC);
        }
        return FAR_FUTURE;
    }

  /**
     * Sets the profile photo.  Before verification the Uri is only stored locally; afterwards
     * an upload task is started.
     *
     * @param fileUri the new profile photo Uri to set.
     * @param photoChanged passed on to the upload task.
     */
    public void setProfilePhoto(final Uri fileUri, boolean photoChanged) {
        if (!isVerified()) {
            accountPrefs.setAvatarUri(fileUri);
            return;
        }

        // Nothing in this method clears profilePhotoBusy after the upload is submitted.
        profilePhotoBusy = true;
        executor.execute(UpdateAvatarTask.create(fileUri, photoChanged));
    }

    /**
     * Update this account's preferences.
     */
    public void updateAccountPreferences(final Object... values) {
        // values are alternating keys and values for putPairs, for example
        // "hasSeenProfilePhotoBadge", true. The write runs on the executor and reads account when
        // it runs, not when the method is called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                account.getSettings().putPairs(values);
            }
        });
    }

    public void uploadSalesforceCredentials(final SalesforceCredentials credentials) {
        executor.execute(new BaseTask() {

            @Override
            protected void onError(Exception exception) {
                AccountManager.getInstance().getEventBus().post(
                        new SalesforceAccountResult(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                // Only a failure posts a SalesforceAccountResult. Success just stores the returned
                // Salesforce account.
                SalesforceAccountEnvelope envelope =
                        getApiClient().uploadSalesforceCredentials(credentials);
                account.setSalesforceAccount(envelope.getSalesforceAccount());
            }
        });
    }

    /**
     * The server half of markConversationUnread; the local change has already been made when it
     * runs.
     */
    public class MarkUnreadTask extends BaseTask
    {
        private final ConversationInfo conversation;

        public MarkUnreadTask(ConversationInfo conversation)
        {
            this.conversation = conversation;
        }

        @Override
        public void execute() throws Exception
        {
            getApiClient().markConversationAsUnread(conversation.getRemoteId());
        }
    }

    /**
     * Sends the read time that updateParticipation has already written locally, keyed by the
     * conversation's remote id.
     */
    public class UpdateParticipationTask extends BaseTask
    {
        private final ConversationInfo conversation;
        private final long lastRead;

        public UpdateParticipationTask(ConversationInfo conversation, long lastRead)
        {
            this.conversation = conversation;
            this.lastRead = lastRead;
        }

        @Override
        public void execute() throws Exception
        {
            getApiClient().updateParticipation(conversation.getRemoteId(), lastRead);
        }
    }

    /**
     * Takes a remote id; archiveConversation submits it only when that id is not 0.
     */
    public class ArchiveTask extends BaseTask
    {
        private final long conversationId;

        public ArchiveTask(long conversationId)
        {
            this.conversationId = conversationId;
        }

        @Override
        protected void execute() throws Exception
        {
            getApiClient().archiveConversation(conversationId);
        }
    }

    /**
     * Takes a remote id; unarchiveConversation has already unarchived the conversation locally.
     */
    public class UnarchiveTask extends BaseTask
    {
        private final long conversationId;

        public UnarchiveTask(long conversationId)
        {
            this.conversationId = conversationId;
        }

        @Override
        protected void execute() throws Exception
        {
            getApiClient().unarchiveConversation(conversationId);
        }
    }

    /**
     * FOREVER has no branch of its own in computeMuteUntil and gets FAR_FUTURE.
     */
    public enum MuteDuration
    {
        ONE_HOUR, UNTIL_TOMORROW, FOREVER
    }

    /*Getters and Setters */
    public EmailMessagesClient getEmailClient() { return emailClient; }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public PushRegistrar getTracker() {
        return tracker;
    }

    /**
     * Returns the photo Uri string of the first address book contact, for the account's
     * subscription, that has one, or null when none does. It needs an account, because
     * requireAccountData throws without one.
     */
    public String getContactName() {
        String name = null;
        if (getContacts() != null) {
            for (AddressBookContact contact : getContacts().getContacts(requireAccountData().getSubscription())) {
                if (contact.getPhotoUri() != null) {
                    name = contact.getPhotoUri();
                    break;
                }
            }
        }
        return name;
    }

    public ConversationStore getAccountData() {
        return account;
    }

    /**
     * Returns the device id preference. It identifies this device in Device objects and in the
     * user agent.
     */
    public String getAccountAddress() {
        return accountPrefs.getDeviceId();
    }

    public GroupCallInProgressFragment getGroupCallFragment() {
        return groupCallFragment;
    }

    public ConfirmationReminderScheduler getProfileManager() { return profileManager; }

    public Contact getPrimaryContact() {
        return account.getCurrentContact();
    }

    /**
     * Reads the value that setPushToken stores under pushToken.
     */
    public String getPushToken() {
        return account.getSettings().getString("pushToken");
    }

    /**
     * Reads the version code stored next to the push token by setPushToken.
     */
    public int getPushTokenAppVersion() {
        return account.getSettings().getInt("pushTokenAppVersion");
    }

    public RealTimeClient getRealTimeClient() {
        return realTimeClient;
    }

    /**
     * Schedules a contact sync task.
     */
    public void scheduleContactSync() {
        executor.schedule(new ContactSyncTask(), 0, TimeUnit.NANOSECONDS);
    }

    /**
     * Only from 4, moving to 5 while the code is checked. onFinish compares 5 back to 4. That
     * fails after success (now 6) and after handleAuthError sets 7, so only other failures return
     * to 4 for another try.
     */
    public void verifyDomain(final String code) {
        if (!compareAndSetState(4, 5)) return;

        getExecutor().execute(new BaseTask() {

            @Override
            protected void onFinish() {
                compareAndSetState(5, 4);
            }

            @Override
            public void execute()
            {
                Contact currentContact = account.getCurrentContact();

                Authorization verczAuth = new Authorization();
                verczAuth.setCode(code);
                verczAuth.setAddress(currentContact.getAddress());
                verczAuth.setDevice(new Device(getAccountAddress()));

                // The name is sent only when the contact has one, as updatePrimaryContactName
                // stores it locally before verification.
                if (currentContact.hasName()) {
                    verczAuth.setTalker(new Talker(currentContact.getFirstName(),
                            currentContact.getLastName()));
                }

                AuthorizationEnvelope verczEnvelope;
                try
                {
                    verczEnvelope = getApiClient().verify(verczAuth);
                    // This sets state 6 and starts the session before the result event is posted.
                    storeAuthorizationEnvelope(verczEnvelope);

                    String verifyPrimarySub =
                            verczEnvelope.getAuthorization().getTalker().getSubscription();
                    eventBus.post(new CodeVerificationResult(null, verifyPrimarySub));
                } catch (ApiException e) {
                    // Only ApiException is caught. Other exceptions skip the
                    // CodeVerificationResult, but onFinish still resets 5 to 4.
                    AppLogger.logError(LOG_TAG, "Failed to verify domain", e);
                    handleAuthError(e);
                    eventBus.post(new CodeVerificationResult(e, null));
                }

            }});
    }

    public void verifyPhoneNumber(final String phoneNumber) {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception)
            {
                eventBus.post(new PhoneNumberVerifiedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception
            {

                // On success the confirmation reminder that authorizePhoneNumber scheduled is
                // cancelled, and the temporary phone fields are cleared.
                PhoneNumberAuthorizationEnvelope envelope = getApiClient().verifyPhoneNumber(phoneNumber);
                account.setPhoneNumber(envelope.getTalker().getPhoneNumber());
                profileManager.cancelReminder(app);
                accountPrefs.setTempPhoneNumber(null);
                accountPrefs.setTempPhoneCountry(null);
                eventBus.post(new PhoneNumberVerifiedEvent(null));
            }
        });
    }

    public void connectRealTime() {
        Log.d("MQTT debug ", "is client connected :" + realTimeClient.isConnected());
        // Connects only a verified account that is not already connected.
        if (isVerified() && !realTimeClient.isConnected()) {
            realTimeClient.connect();
            }
        }

    public Context getContext() {
        return app;
    }

    /**
     * Returns the account object, or throws an exception if the database is unavailable.
     */
    public ConversationStore requireAccountData()
    {
        // The field is read once into a local, so the null check and the returned value are the
        // same reference even if signOut sets the field to null in between.
        ConversationStore acct = account;
        if (acct == null) {
            throw new DatabaseUnavailableException();
        }

        return acct;
    }

    /**
     * Unconditional, unlike compareAndSetState; it overwrites whatever state is current.
     */
    private void setState(final int newState) {
        this.state.set(newState);
    }

    public void setPushToken(String token, int tokenAppVersion) throws ApiException {
        // Throws IllegalStateException unless verified. The device update is sent before the token
        // and version are stored, so a failed request keeps the old values and updatePushToken
        // tries again next time.
        Preconditions.checkState(isVerified(), "Device push token can only be set for verified domains.");
        getApiClient().updateDevice(token);
        account.getSettings().putPairs("pushToken", token, "pushTokenAppVersion", tokenAppVersion);
    }

    /**
     * Confirms or unconfirms the current user's phone number.
     *
     * @param confirmed {@code true} if the phone number should be marked as confirmed.
     */
    public void confirmPhoneNumber(final boolean confirmed)
    {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception
            {
                getApiClient().confirmPhoneNumber(confirmed);
            }
        });
    }

    public ContactsProvider getContacts()
    {
        return contacts;
    }

    public void setGroupCallFragment(GroupCallInProgressFragment groupCallFragment) {
        this.groupCallFragment = groupCallFragment;
    }

    public void setApiClient(PrividorClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Changes the name of the primary contact for the currently authenticated user
     *
     * @param firstName update value for primary talker fName
     */
    public void updatePrimaryContactName(final String firstName, final String lastName)
    {
        // Returns silently when there is no account.
        ConversationStore acct = account;
        if (acct == null) return;

        Contact contact = acct.getCurrentContact();
        // Unchanged names post ProfileUpdatedEvent without any request or store write.
        if (firstName.equals(contact.getFirstName()) && lastName.equals(contact.getLastName())) {
            eventBus.post(new ProfileUpdatedEvent());
            return;
        }

        getExecutor().execute(new BaseTask() {
            @Override
            protected void execute() throws Exception {
                // Verified accounts update the server and save the returned contact. Before
                // verification the name is only stored locally, and verifyDomain later sends it
                // with the code.
                if (isVerified()) {
                    try {
                        Contact updatedContact = Contact.fromTalker(getApiClient().updatePrimaryContactName(
                        StringUtils.trim(firstName), StringUtils.trim(lastName)).getTalker());
                        account.saveContacts(Lists.asList(new Contact[]{updatedContact}));
                        eventBus.post(new ProfileUpdatedEvent());

                    } catch (ApiException e) {
                        AppLogger.logError(LOG_TAG, "Failed to update profile", e);
                        handleApiError(PrividorException.wrap(e));
                        eventBus.post(new ProfileUpdatedEvent(e));
                    }

                } else {
                    // Both paths trim the names before storing them.
                    account.setName(StringUtils.trim(firstName), StringUtils.trim(lastName));
                    eventBus.post(new ProfileUpdatedEvent());
                }
            }
        });
    }

    /**
     * Change the currently authorized phone number.
     *
     * @param phoneNumber the new phone number to change to.
     */
    public void authorizePhoneNumber(final String phoneNumber)
    {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception)
            {
                eventBus.post(new PhoneNumberAuthorizedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                // The confirmation reminder is scheduled before the returned number is stored;
                // verifyPhoneNumber cancels it.
                PhoneNumberAuthorizationEnvelope envelope = getApiClient().authorizePhoneNumber(phoneNumber);
                profileManager.scheduleReminder(app);
                account.setPhoneNumber(envelope.getTalker().getPhoneNumber());
                eventBus.post(new PhoneNumberAuthorizedEvent(null));
            }
        });
    }

    /**
     * Success posts SessionResult with the phone number of the returned call; failure posts it
     * with the wrapped exception.
     */
    public void callTalker(final Call.CallType type, final String phone) {
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception)
            {
                eventBus.post(new SessionResult(null, PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                CallEnvelope envelope = getApiClient().callTalker(type, phone);
                eventBus.post(new SessionResult(envelope.getCall().getPhoneNumber(), null));
            }
        });
    }

    /**
     * Adds a talker to the favorites.  On failure the local favorite is removed again.
     */
    public void appendFavoriteTalker(final long contactId) {
        // The server is asked first. On failure the local favorite is removed again and
        // AddFavoriteFailedEvent is posted.
        getExecutor().execute(new BaseTask() {
            @Override
            protected void onError(Exception exception)
            {
                // requireAccountData is used here so a sign-out during the request throws
                // DatabaseUnavailableException instead of hitting a null field.
                requireAccountData().removeFavoriteContact(contactId);
                eventBus.post(new AddFavoriteFailedEvent(PrividorException.wrap(exception)));
            }

            @Override
            protected void execute() throws Exception {
                TalkerEnvelope envelope = getApiClient().appendFavoriteTalker(
                    account.getContactById(contactId).getAddress());
                requireAccountData().saveContacts(toTalkerList(envelope.getTalker()));
            }
        });
    }
    /**
     * Wraps one talker, converted to a Contact, in a new single-element list for saveContacts.
     */
    private List<Contact> toTalkerList(Talker talker)
    {
        List<Contact> list = Lists.newArrayList();
        list.add(Contact.fromTalker(talker));
        return list;
    }


    public void syncConversation(ConversationInfo conversation) {
        syncConversation(conversation, (String) null);
    }

    /**
     * Adds a conversation to the favorite conversation ids.  If a title is given, it is first
     * set on the server.
     *
     * @param title the new title to set, or {@code null}.
     */
    public void syncConversation(final ConversationInfo conversation, final String title) {
        // Conversations that are already favorites return with no change.
        long[] favoriteIds = account.getFavoriteRemoteConversationIds();
        if (ArrayUtils.contains(favoriteIds, conversation.getRemoteId())) return;

        // A title must come from the argument or the conversation; if both are empty it throws
        // IllegalArgumentException.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(conversation.getTitle())) {
            throw new IllegalArgumentException("The conversation must have a title");
        }

        // With a new title, the server title is updated first. The method then calls itself with
        // null on the refreshed record, which takes the append path below.
        if (title != null)
        {
            getExecutor().execute(new BaseTask() {
                @Override
                protected void execute() throws Exception
                {
                    ConversationEnvelope envelope = getApiClient().updateConversationTitle(conversation.getRemoteId(), title);
                    requireAccountData().saveConversation(
                                envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);
                    ConversationInfo record = requireAccountData().getConversationRecordById(conversation.getLocalId());
                    syncConversation(record, (String) null);
                }
            });
        } else
        {
            // Appends the remote id: [5, 9] plus 12 becomes [5, 9, 12], stored with the current
            // time before backfill starts.
            long[] newFavoriteIds = Arrays.copyOf(favoriteIds, favoriteIds.length + 1);
            newFavoriteIds[favoriteIds.length] = conversation.getRemoteId();
            account.setFavoriteRemoteConversationIds(System.currentTimeMillis(), newFavoriteIds);
            syncManager.startBackfill();
        }
    }


    /**
     * The given ids replace the whole stored favorite remote conversation id list instead of being
     * appended, and then backfill starts.
     */
    public void addTalkers(long[] talkerIds) {
        account.setFavoriteRemoteConversationIds(System.currentTimeMillis(), talkerIds);
        syncManager.startBackfill();
    }

    /**
     * Removes a conversation locally.  Conversations without a remote id are purged, others
     * deleted.
     *
     * @param archiveInfo the conversation to remove
     * @param force if {@code false}, unarchived conversations are left alone.
     */
    public void removeConversation(ConversationInfo archiveInfo, final boolean force) {
        // Reads the current record from the store instead of relying on the state of the argument.
        final ConversationInfo record =
                account.getConversationRecordById(archiveInfo.getLocalId());

        // Without force, a conversation that is currently unarchived is left in place.
        if (!force && record.getArchivedState() == ConversationInfo.ArchiveState.UNARCHIVED) return;
        if (record.getRemoteId() == 0) {
            account.deleteConversation(record.getLocalId());
        } else {
            account.deleteConversation(record.getLocalId());
        }
    }

    /**
     * Sends a message to a contact by talkerId.  This will cause an entry to be put in the local
     * conversation cache before an API call to the server.
     */
    public long sendMessageToTalker(long talkerId, MessageInfo message) {
        // Returns a conversation id, not a message id. An existing conversation with the talker is
        // reused through sendMessage.
        validateMessage(message);
        ConversationInfo conversation = account.getConversationForTalker(talkerId);
        if (conversation != null) {
            sendMessage(conversation, message);
            return conversation.getLocalId();
        }

        // Without an existing conversation, the store creates the conversation and the message
        // together, and the new message id is queued.
        SendResult result = account.insertMessageResult(talkerId, message);
        enqueueMessageSend(result.getMessageId());
        return result.getConversationId();
    }

    /**
     * Sends a message to a group of talkers.  This will cause an entry to be placed into the
     * conversation cache before the API call to the server.
     */
    public long sendMessageToConversation(long[] talkerIds, MessageInfo message, String title,
                                          String requestId) {
        validateMessage(message);

        // Without a title, an existing conversation with the same talkers is reused.
        if (StringUtils.isEmpty(title)) {
            // Only without a title does this look for an existing conversation with exactly these
            // talker ids.
            ConversationInfo conversation = account.getConversationRecordByIds(talkerIds);
            if (conversation != null) {
                sendMessage(conversation, message);
                return conversation.getLocalId();
            }
        }

        // With a title, or with no match, a new conversation is created with the message, and the
        // request id goes to SendMessageTask.
        SendResult result = account.createConversationWithMessage(title, talkerIds, message);
        enqueueSend(result.getMessageId(), requestId);
        return result.getConversationId();
    }

    /**
     * Only builds the task; the caller decides where and when to run it.
     */
    public CreateGroupTask createConversationRequest(String title, long[] participantIds, String requestId) {
        return new CreateGroupTask(title, participantIds, requestId);
    }

    /**
     * Send a text message with mentions to a thread based on {@link ConversationInfo}.
     *
     * @param conversation a conversation to send a message to
     * @param body the message's raw body
     * @param mentions the list of mentions in the message
     * @return id of the newly generated message
     */
    public long sendTextWithMentions(ConversationInfo conversation, String body, List<Mention> mentions, String externalId, long timestamp) {
        // The mentions, external id and timestamp are passed to the creator as given; there is no
        // branch for timestamps of 0 or less.
        MessageInfo message = MessageInfo.createTextWithMentions(body, mentions, externalId, timestamp);
        return sendMessage(conversation, message);
    }

    /**
     * Send a route message to a thread based on {@link ConversationInfo}.
     *
     * @param conversation the conversation to send a message to
     * @param route a route object to send
     * @param timestamp the message's timestamp.
     * @return id of the newly generated route message
     */
    public long sendRouteMessage(ConversationInfo conversation, Route route, long timestamp) {
        // The timestamp goes to the creator as given, with no branch for values of 0 or less.
        MessageInfo message = MessageInfo.createRoute(route, timestamp);
        return sendMessage(conversation, message);
    }

    /**
     * Send a video message to a conversation.
     */
    public long sendImagePairMessage(ConversationInfo conversation,
                                     ImageService.ImageSource videoUri, ImageService.ImageSource audioUri,
                                     long timestamp) {
        // Both sources go into one message; a timestamp of 0 or less uses the creator without a
        // time.
        MessageInfo message;
        if (timestamp <= 0)
        {
            message = MessageInfo.createVideo(videoUri, audioUri);
        } else {
            message = MessageInfo.createVideoAt(videoUri, audioUri, timestamp);
        }
        return sendMessage(conversation, message);
    }

    /**
     * Send an audio message to a conversation.
     */
    public long sendVideoMessage(ConversationInfo conversation, ImageService.ImageSource audioUri, long timestamp) {
        // Builds an audio message from the given source; a timestamp of 0 or less uses the creator
        // without a time.
        MessageInfo message;
        if (timestamp <= 0) {
            message = MessageInfo.createAudio(audioUri);
        } else {
            message = MessageInfo.createAudioAt(audioUri, timestamp);
        }
        return sendMessage(conversation, message);
    }

    /**
     * Send a location message to a conversation.
     *
     * @param conversationId the conversation to send a message to
     * @param location the location object to send to the server
     * @param timestamp the message's timestamp.  Values {@code <= 0} use the creator without a timestamp.
     * @return id of the newly generated location message
     */
    public long sendLocationMessage(ConversationInfo conversationId, Location location, long timestamp) {
        // A timestamp of 0 or less uses createLocation, and any positive value is passed to
        // createLocationAt.
        MessageInfo message;
        if (timestamp <= 0)
        {
            message = MessageInfo.createLocation(location);
        } else
        {
            message = MessageInfo.createLocationAt(location, timestamp);
        }
        return sendMessage(conversationId, message);
    }
}
