/*
 * Records a voice reply and uploads it as an attachment to a conversation, with audio cues around
 * each step. startRecording plays the start cue and only then starts AudioRecorder; its amplitude
 * readings are then reposted on the event bus as AmplitudeSample. stopAndSend stops the recorder
 * and hands the file Uri to AttachmentSaver on an io thread, and failures play the error cue. The
 * recording flag guards both ends, and no recording starts while CallStateMonitor reports a call.
 * The constructor subscribes to ActiveConversationObserver and keeps the last non-null
 * conversation for sendPendingRecording; release undoes that and frees the recorder and call
 * monitor.
 */
package com.prividor.android.voice;

import android.content.Context;
import android.net.Uri;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.ConversationInfo;
import app.rx.ApiSubscriber;
import app.rx.SingleResultSubscriber;

import com.prividor.android.calling.CallStateMonitor;

public class VoiceMessageSender
{
    public static String TAG = "f";

    private Context                     context;
    private AudioRecorder               recorder;

    private AttachmentSaver             uploader;
    private Subscription                conversationSubscription;
    private ActiveConversationObserver  conversationObserver;
    private ConversationInfo            pendingConversation;
    private SoundPlayer                 soundPlayer;
    private EventBus                    eventBus;
    private boolean                     recording;
    private CallStateMonitor            callMonitor;
    private Subscription                amplitudeSubscription;

    public VoiceMessageSender(Context context)
    {
        // Default wiring; the other constructor takes each collaborator directly.
        this(
                context,
                new AudioRecorder(),
                new AttachmentSaver(),
                new ActiveConversationObserver(),
                AccountManager.getInstance().getEventBus(),
                new CallStateMonitor(context)
        );
    }

    public VoiceMessageSender(Context context,
                              AudioRecorder recorder,
                              AttachmentSaver uploader,
                              ActiveConversationObserver conversationObserver,
                              EventBus bus,
                              CallStateMonitor callMonitor)
    {
        this.context = context;
        this.recorder = recorder;
        this.uploader = uploader;
        this.conversationObserver = conversationObserver;
        this.eventBus = bus;
        this.soundPlayer = new SoundPlayer(context);
        this.callMonitor = callMonitor;

        // subscribeOn(io) makes the observer's first query run on an io thread; every emission is
        // delivered on main.
        this.conversationSubscription = subscribeActiveConversation();
    }

    private Subscription subscribeActiveConversation()
    {
        return conversationObserver.observeActive()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActiveConversationSubscriber(this));
    }

    private void subscribeAmplitudes()
    {
        // Drops any previous subscription so only one AmplitudeSubscriber posts readings.
        if (this.amplitudeSubscription != null && !this.amplitudeSubscription.isUnsubscribed()) this.amplitudeSubscription.unsubscribe();
        amplitudeSubscription = this.recorder.amplitudes().subscribe(new AmplitudeSubscriber(this.eventBus));
    }

    private void unsubscribeAmplitudes()
    {
        // Setting the field to null lets stopAndSend tell a started recorder apart from one still
        // waiting on the start cue.
        amplitudeSubscription.unsubscribe();
        amplitudeSubscription = null;
    }

    public void startRecording()
    {
        // A second start while recording, or a start during a call, is ignored.
        if (this.recording || this.callMonitor.isInCall()) return;

        // Set before the cue plays, so a toggle during the cue sends instead of starting a second
        // recording.
        recording = true;
        this.soundPlayer.playStart(new SoundPlayer.SoundCallback()
            {
                @Override
                public void onFinished()
                {
                    // Recording starts once the start sound has finished, unless a send during
                    // the sound has already ended this recording.
                    if (!recording) return;
                    if (!VoiceMessageSender.this.recorder.startRecording())
                    {
                        // A failed start clears the flag so the next toggle tries again; no
                        // amplitude subscription is made.
                        recording = false;
                        return;
                    }
                    subscribeAmplitudes();
                }
            }
        );
    }

    public void sendPendingRecording()
    {
        // Uses the last non-null active conversation seen, or null if the observer has emitted
        // none.
        stopAndSend(pendingConversation);
    }

    private void setPendingConversation(ConversationInfo newValue)
    {
        this.pendingConversation = newValue;
    }

    /**
     * No-op unless recording. A null URI means stopRecording failed: the error sound plays and
     * nothing is uploaded. So does a send during the start sound, before the recorder starts.
     */
    public void stopAndSend(ConversationInfo conversation)
    {
        if (!recording) return;

        // Cleared first so repeat calls do nothing and a start-cue callback still pending sees
        // false.
        recording = false;

        if (amplitudeSubscription == null)
        {
            soundPlayer.playError();
            return;
        }

        unsubscribeAmplitudes();

        Uri audioUri = recorder.stopRecording();

        if (audioUri == null)
        {
            new SoundPlayer(this.context).playError();
        }
        else
        {
            // On success the cancel cue plays, then the upload runs on io and its result comes
            // back on main.
            soundPlayer.playCancel();

            uploader.saveAttachment(conversation, audioUri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SendResultSubscriber(this.soundPlayer));
        }
    }

    public void toggleRecording()
    {
        // While recording, a toggle sends to the pending conversation; otherwise it starts, unless
        // a call is active.
        if (this.recording)
        {
            sendPendingRecording();
            return;
        }

        if (this.callMonitor.isInCall())
        {
            return;
        }

        startRecording();
    }

    public void release()
    {
        if (conversationSubscription != null)
        {
            this.conversationSubscription.unsubscribe();
            this.conversationSubscription = null;
        }

        // Unregistering from the bus stops the observer from re-querying on later events.
        if (conversationObserver != null) this.conversationObserver.unregister();

        if (recorder != null)
        {
            this.recorder.release();
        }

        if (this.callMonitor != null)
        {
            this.callMonitor.release();
        }
    }

    private class ActiveConversationSubscriber extends ApiSubscriber<ConversationInfo>
    {
        private VoiceMessageSender owner;

        ActiveConversationSubscriber(VoiceMessageSender owner)
        {
            this.owner = owner;
        }

        @Override
        public void onNext(ConversationInfo conversation)
        {
            // Null emissions, meaning no active conversation, are ignored, so the previous pending
            // conversation is kept.
            if (conversation != null) owner.setPendingConversation(conversation);
        }

        @Override
        public void onError(Throwable e)
        {
            AppLogger.logDebug(TAG, "Error getting new active conversation! - " + e.getMessage());
        }
    }

    private class AmplitudeSubscriber extends ApiSubscriber<Integer>
    {
        private EventBus eventBus;

        AmplitudeSubscriber(EventBus eventBus)
        {
            this.eventBus = eventBus;
        }

        @Override
        public void onNext(Integer integer)
        {
            // amplitudes() has no scheduler operators, so this runs on AudioRecorder's polling
            // thread and posts from there.
            this.eventBus.post(new AmplitudeSample(integer));
        }
    }

    private class SendResultSubscriber extends SingleResultSubscriber<Boolean>
    {
        private SoundPlayer soundPlayer;

        private SendResultSubscriber(SoundPlayer soundPlayer)
        {
            this.soundPlayer = soundPlayer;
        }

        /**
         * Only errors are handled here: they play the error cue and log the message.
         */
        @Override
        public void onError(Throwable error)
        {
            soundPlayer.playError();
            AppLogger.logDebug(TAG, "Error sending audio message! - " + error.getMessage());
        }
    }
}
