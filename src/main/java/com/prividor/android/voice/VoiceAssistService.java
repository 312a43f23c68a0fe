/*
 * Foreground service that runs a voice-assist session between a start time and a run-until time
 * given in its start intent. It reads messages and request alerts aloud through a
 * VoiceAssistController, fed from a background HandlerThread. It records and sends voice replies
 * through a VoiceMessageSender, driven by main-thread bus events. onStartCommand sets the greeting
 * and session window. It stops at once if the window has passed, and otherwise arms an RTC alarm
 * whose broadcast stops the service. onDestroy clears the active conversation, quits the looper,
 * replays the turned-off text, releases the sender, cancels the alarm and removes the
 * notification.
 */
package com.prividor.android.voice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core.AccountManager;
import app.errors.ConversationSyncResult;
import app.errors.RequestNotificationEvent;
import app.model2.RequestInfo;
import app.registry.RequestManager;

import com.prividor.android.R;
import com.prividor.android.audio.HeadsetEvent;
import com.prividor.android.audio.MediaSessionHelper;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.notifications.NotificationHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.joda.time.DateTime;

public class VoiceAssistService extends Service
{
    public static final String TAG               = VoiceAssistService.class.getSimpleName();
    /**
     * Both extras hold epoch milliseconds and are read back in onStartCommand.
     */
    public static final String EXTRA_STARTED_AT  = TAG + ".startedAt";
    public static final String EXTRA_RUN_UNTIL   = TAG + ".runUntil";

    /**
     * The same id is used for startForeground and for the cancel in onDestroy.
     */
    private static final int NOTIFICATION_ID = 12345;

    private StopReceiver                        stopReceiver;
    private EventBus                            eventBus;
    private VoiceAssistController               itemQueue;
    private volatile ItemRefreshHandler         handler;
    private long                                startedAt;
    private long                                runUntil;
    private VoiceAssistPrefs                    activeConversationHolder;
    private MessageItemBuilder                  itemSource;
    private VoiceMessageSender                  messageSender;
    private VoiceAssistStrings                  textProvider;
    private Context                             context;

    private String                              threadName    = TAG;
    private volatile Looper                     looper;

    /**
     * Built on the application context. startMs becomes the session start, and runUntil the end
     * that the stop alarm and notification text use.
     */
    public static Intent createIntent(Context context, long startMs, long runUntil)
    {
        Intent i = new Intent(context.getApplicationContext(), VoiceAssistService.class);
        i.putExtra(EXTRA_STARTED_AT, startMs);
        i.putExtra(EXTRA_RUN_UNTIL, runUntil);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
    }

    private void scheduleStop(long millisLeft)
    {
        // The receiver instance is created once and reused.
        if (this.stopReceiver == null) this.stopReceiver = new StopReceiver();

        IntentFilter filter = new IntentFilter("com.prividor.android.voice.STOP_SERVICE");
        registerReceiver(this.stopReceiver, filter);

        Intent intent = new Intent("com.prividor.android.voice.STOP_SERVICE");

        // Request code 0 and the same action as cancelStopAlarm, so its FLAG_NO_CREATE lookup
        // finds this same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        long nextAlarmTime = System.currentTimeMillis() + millisLeft;
        // RTC uses wall-clock time and doesn't wake the device. With 30 minutes left the alarm
        // fires at now + 1,800,000 ms.
        am.set(AlarmManager.RTC, nextAlarmTime, pendingIntent);
    }

    private void queueRecentMessages()
    {
        // Queue recent messages from pending requests
        List<RequestInfo> requests = RequestManager.getInstance().getPendingRequests();
        // A null or empty list queues nothing. Each pending request becomes one SimpleVoiceMessage
        // carrying its alert text.
        if (requests != null && requests.size() > 0)
        {
            for (RequestInfo request : requests)
            {
                SimpleVoiceMessage message = new SimpleVoiceMessage(request.getId(), request.getTimestamp(), RequestManager.getInstance().buildAlertText(request));
                itemQueue.enqueue(message);
            }
        }
    }

    private void requestRefresh()
    {
        // ItemRefreshHandler ignores the message content, so this only makes buildItems run on the
        // handler thread instead of main.
        handler.sendMessage(handler.obtainMessage());
    }

    /**
     * Lazy getter for event bus.
     */
    private EventBus getEventBus()
    {
        if (this.eventBus == null)
        {
            this.eventBus = AccountManager.getInstance().getEventBus();
        }
        return this.eventBus;
    }

    private boolean hasBeenUsed()
    {
        // Defaults to false, so a device where the flag was never written gets the first-time
        // greeting.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("voice_assist_has_been_used", false);
    }

    /**
     * Lazy getter for messageSender.
     */
    private VoiceMessageSender getMessageSender()
    {
        if (this.messageSender == null)
        {
            this.messageSender = new VoiceMessageSender(this);
        }
        return this.messageSender;
    }

    /**
     * Lazy getter for itemQueue.
     */
    private VoiceAssistController getItemQueue()
    {
        if (this.itemQueue == null)
        {
            this.itemQueue = new VoiceAssistController(getApplicationContext(), this.startedAt);
        }
        return this.itemQueue;
    }

    private MessageItemBuilder getItemSource()
    {
        if (this.itemSource == null)
        {
            this.itemSource = new MessageItemBuilder(AccountManager.getInstance().requireAccountData());
        }
        return this.itemSource;
    }

    private void clearActiveConversation()
    {
        // Clears the stored until time, then posts a holder with a null time, which
        // ActiveConversationObserver turns into a null emission.
        getActiveConversationHolder().setUntilTime(null);
        getEventBus().post(new DateTimeHolder(null));
    }

    private VoiceAssistPrefs getActiveConversationHolder()
    {
        if (this.activeConversationHolder == null)
        {
            this.activeConversationHolder = new VoiceAssistPrefs();
        }
        return this.activeConversationHolder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Registered first so the onEventMainThread handlers receive events; undone in onDestroy.
        getEventBus().register(this);

        // Builds the item source and the controller here, while startedAt is still 0;
        // onStartCommand sets the real session start later.
        startHandlerThread();

        // Create the message sender eagerly
        getMessageSender();

        MediaSessionHelper.getInstance().start();

        // Assigned after the handler thread and sender are built, since those use this service
        // directly. hasBeenUsed reads this field and is only called from onStartCommand, which
        // runs after onCreate.
        this.context = getApplicationContext();
        this.textProvider = new VoiceAssistStrings();
    }

    @Override
    public void onDestroy()
    {
        // Done before unregistering, so other subscribers such as ActiveConversationObserver still
        // receive the null-time holder.
        clearActiveConversation();

        getEventBus().unregister(this);
        // Looper.quit drops messages not yet handled, so any queued refresh is discarded.
        looper.quit();

        // The refresh handler is gone now, so the turned-off text is queued and replayed on the
        // controller directly.
        this.itemQueue.setPendingText(textProvider.getTurnedOffText(this.context));
        this.itemQueue.replayPending();

        if (this.itemQueue != null) this.itemQueue.activate();
        if (messageSender != null) messageSender.release();

        MediaSessionHelper.getInstance().stop();

        cancelStopAlarm();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressWarnings("unused, used in EventBus")
    public void onEventMainThread(HeadsetEvent ev)
    {
        // The headset button starts a recording, or sends the one in progress.
        messageSender.toggleRecording();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Read the session window from the extras
        long untilMs = 0L;
        long nowMs;

        // With START_REDELIVER_INTENT a restart gets the original intent back, so the extras are
        // present again. Without extras untilMs stays 0 and the service stops itself.
        Bundle b = intent.getExtras();
        if (b != null)
        {
            this.startedAt = b.getLong(EXTRA_STARTED_AT);
            this.runUntil = b.getLong(EXTRA_RUN_UNTIL);

            nowMs = DateTime.now().getMillis();
            // If runUntil is now + 600,000, untilMs is 600,000 (ten minutes); a runUntil in the
            // past gives a negative value and a stop.
            untilMs = runUntil - nowMs;

            if (!hasBeenUsed()) // First time being used
            {
                this.itemQueue.setPendingText(this.textProvider.getFirstTimeGreeting(this.context));
            }
            else
            {
                this.itemQueue.setPendingText(this.textProvider.getTurnedOnText(this.context));
            }

            this.itemQueue.setSessionStart(startedAt);
        }

        if (untilMs <= 0L)
        {
            this.stopSelf();
            return START_NOT_STICKY;
        }
        else
        {
            // ALWAYS_TIME marks an open-ended session, and no alarm is armed for it.
            if (VoiceAssistManager.ALWAYS_TIME.getMillis() != runUntil)
            {
                // Schedule a stop so we stop voice assist at the appropriate time
                scheduleStop(untilMs);
            }
        }

        startForeground(NOTIFICATION_ID, buildNotification(runUntil));

        // If the process is killed, the system restarts the service with the same intent, and the
        // remaining time is recomputed from the original runUntil.
        return START_REDELIVER_INTENT;
    }

    @SuppressWarnings("unused, used in EventBus")
    public void onEventMainThread(PlaybackChoice choice)
    {
        // Choices that arrive after the session window has passed are ignored.
        if (this.runUntil > DateTime.now().getMillis())
        {
            // Written straight onto the controller. Only a confirmed choice (silenced true) queues
            // the pending requests and asks for a refresh.
            this.itemQueue.silenced = choice.isConfirmed();

            if (this.itemQueue.silenced)
            {
                queueRecentMessages();
                requestRefresh();
            }
        }
    }

    private Notification buildNotification(long runUntil)
    {
        // Tapping the notification opens InboxActivity. The text shows runUntil through
        // VoiceAssistStrings.untilText.
        Intent intent = new Intent(this, InboxActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = NotificationHelper.getSilentBuilder(this);
        builder.setContentTitle(getString(R.string.voice_assist_notification_title));
        builder.setContentText(VoiceAssistStrings.untilText(this, new DateTime(runUntil)));
        builder.setSmallIcon(R.drawable.ic_zinc_status_bar);
        builder.setColor(getResources().getColor(R.color.brand_max_blue));
        builder.setContentIntent(pendingIntent);
        builder.setGroup("VOICE_ASSIST_NOTIFICATION");

        return builder.build();
    }

    private void cancelStopAlarm()
    {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancel runs only
        // if scheduleStop created one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.prividor.android.voice.STOP_SERVICE"), PendingIntent.FLAG_NO_CREATE);

        if (alarmIntent != null) alarmManager.cancel(alarmIntent);
        // The receiver only exists once scheduleStop has run.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);
    }

    public void onEventMainThread(ConversationSyncResult event)
    {
        // Refreshes only when isFailure() is false and the session window is still open.
        if (!event.isFailure() && this.runUntil > DateTime.now().getMillis())
        {
            requestRefresh();
        }
    }

    @SuppressWarnings("unused, used in EventBus")
    public void onEventMainThread(RequestNotificationEvent event)
    {
        // Skips events with no request id, silent ones, and requests that already have an
        // available talker.
        if (event.getRequestId() == 0L || event.isSilent()) return;

        if (RequestManager.getInstance().hasAvailableTalker(event.getRequestId())) return;

        SimpleVoiceMessage message = new SimpleVoiceMessage(event.getRequestId(), event.getTime(), event.getText());
        this.itemQueue.enqueue(message);
        // Unlike a refresh, this queues and starts playback on the main thread right away.
        this.itemQueue.playNextAnnouncement();
    }

    private void startHandlerThread()
    {
        // Keeps a second handler thread from being started.
        if (this.handler != null) return; // Already started

        HandlerThread thread = new HandlerThread(this.threadName);
        thread.start();

        // getLooper blocks until the new thread has prepared its looper, so the handler can be
        // built at once.
        looper = thread.getLooper();
        handler = new ItemRefreshHandler(looper, getItemSource(), getItemQueue());
    }

    @SuppressWarnings("unused, used in EventBus")
    public void onEventMainThread(VoiceAssistMarker marker)
    {
        // VoiceAssistMarker starts a recording; ConversationHolder stops it and sends it to the
        // holder's conversation.
        this.messageSender.startRecording();
    }

    @SuppressWarnings("unused, used in EventBus")
    public void onEventMainThread(ConversationHolder holder)
    {
        this.messageSender.stopAndSend(holder.getConversation());
    }

    private class StopReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "AlarmReceiver OnReceive");
            // stopSelf leads to onDestroy, which cancels the alarm and unregisters this receiver.
            VoiceAssistService.this.stopSelf();
        }
    }
}
