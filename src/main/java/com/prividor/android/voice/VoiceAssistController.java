package com.prividor.android.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import com.prividor.android.R;
import com.prividor.android.audio.RecordingStatus;
import com.prividor.android.calling.CallStateMonitor;
import com.prividor.android.conversation.audio.AudioPlaybackController;

import java.io.FileDescriptor;
import java.util.Comparator;
import java.util.HashSet;

import app.core.AccountManager;
import app.core.AppLogger;
import app.rx.ApiSubscriber;
import app.rx.SingleResultSubscriber;
import app.core.util.StringUtils;
import app.util.KeyedPriorityQueue;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Speaks queued items in timestamp order and plays downloaded voice audio, holding transient audio
 * focus while doing so. Items arriving during a phone call are held back and announced as a batch
 * after the call ends.
 */
public class VoiceAssistController implements Speaker.SpeakerCallback,
    AudioManager.OnAudioFocusChangeListener, AudioPlaybackController.PlaybackListener {

  public static final String TAG = VoiceAssistController.class.getName();
  private boolean ttsReady = false;
  private boolean hasAudioFocus = false;
  private boolean isActive = false;

  private Speaker speaker;
  private Context context;
  private AudioManager audioManager;
  private KeyedPriorityQueue<ListItem, Long> messageQueue;
  private AnnouncementFormatter announcementFormatter;
  private AudioPlaybackController playbackQueue;
  private MessageListItem currentItem;
  private FileDescriptorLoader audioDownloader;
  private MessageReadMarker readMarker;
  private long sessionStart;
  private String pendingText;
  private CallStateMonitor callStateMonitor;
  private Subscription subscription;
  private HashSet<ListItem> pendingMessages = new HashSet<>();
  private Handler handler;

  private SoundPool soundPool;

  public boolean silenced = false;

  /**
   * Items with timestamps before sessionStart are skipped unless silenced is set.
   */
  VoiceAssistController(Context context, long sessionStart) {
    initialize(context, sessionStart);
  }

  private void initialize(Context context, long sessionStart) {
    this.sessionStart = sessionStart;
    messageQueue = createMessageQueue();
    announcementFormatter = new AnnouncementFormatter(context);
    speaker = new Speaker(context, this);
    readMarker = new MessageReadMarker(AccountManager.getInstance());
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    playbackQueue = new AudioPlaybackController(this);
    audioDownloader = new FileDescriptorLoader();
    this.context = context;

    observeCallState();
  }

  /**
   * Every call end schedules a batch announcement 5 seconds later.
   */
  private void observeCallState() {
    subscription = getCallMonitor()
        .callEndedObservable()
        .subscribe(new ApiSubscriber<Void>() {
          @Override public void onNext(Void aVoid) {
            scheduleDeferredAnnounce();
          }
        });
  }

  /**
   * Speaks the pending text unless it is empty, in which case everything is torn
   * down.
   */
  public void activate() {
    isActive = true;
    String text = getPendingText();
    if (!StringUtils.isEmpty(text)) {
      speakText(text);
    } else {
      stopAll();
    }
  }

  /**
   * ttsReady must be set before playNextAnnouncement, which returns early while it is false.
   */
  @Override public void onInit(int status) {
    loadSound();

    ttsReady = true;

    String text = getPendingText();
    if (!StringUtils.isEmpty(text)) {
      speakText(text);
    } else {
      playNextAnnouncement();
    }
  }

  /**
   * An utterance with id "announcement" ends pending or catch-up text and goes through
   * resetPending. Otherwise the head item is handled. An own voice item is dismissed and returns
   * without being removed. Other voice items become currentItem, the previous item for the next
   * announcement, and mark their conversation read. A pending call batch takes precedence over
   * continuing the queue.
   */
  @Override
  public void onDone(String announcement) {
    if (isAnnouncementKey(announcement)) {
      resetPending();
      return;
    }

    ListItem nextItem = messageQueue.peek();
    if (nextItem == null) {
      return;
    }

    if (isVoiceType(nextItem)) {
      if (nextItem.isFromMe()) {
        dismissItem((MessageListItem) nextItem);
        return;
      }
      currentItem = (MessageListItem) nextItem;
      readMarker.markAsRead(currentItem.getDetails());
    }
    messageQueue.remove(nextItem);
    if (!pendingMessages.isEmpty()) {
      announcePendingBatch();
    } else if (messageQueue.isEmpty()) {
      releaseFocusAndStop();
    } else {
      playNextAnnouncement();
    }
  }

  @Override
  public void onError(String id) {
    AppLogger.logDebug(TAG, "Error playing message - " + id, new Object[] {});
  }

  private boolean isAnnouncementKey(String id) {
    return id.equals("announcement");
  }

  /**
   * Pauses speech when audio focus is lost and resumes it when focus is regained.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    if (RecordingStatus.isErrorCode(focusChange)) {
      hasAudioFocus = false;
      speaker.pause();
    } else if (RecordingStatus.isRecordingState(focusChange)) {
      hasAudioFocus = true;
      speaker.resume();
    }
  }

  /**
   * The messageId argument is ignored; the queue head is assumed to be the item that just played.
   */
  @Override
  public void onPlaybackEnded(long messageId) {
    ListItem nextItem = messageQueue.peek();
    if (isVoiceType(nextItem)) {
      currentItem = (MessageListItem) nextItem;
      readMarker.markAsRead(currentItem.getDetails());
    }
    messageQueue.remove(nextItem);

    if (messageQueue.isEmpty()) {
      releaseFocusAndStop();
    } else {
      playNextAnnouncement();
    }
  }

  private CallStateMonitor getCallMonitor() {
    if (callStateMonitor == null) {
      callStateMonitor = new CallStateMonitor(context);
    }
    return callStateMonitor;
  }

  /**
   * Requests focus only when not already held. A denied request leaves the flag false, so
   * playNextAnnouncement stops there.
   */
  private void requestFocus() {
    if (hasAudioFocus) {
      return;
    }
    int result = audioManager.requestAudioFocus(
        this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void abandonFocus() {
    audioManager.abandonAudioFocus(this);
    hasAudioFocus = false;
  }

  /**
   * After this the speaker is released and the call-end subscription is gone, so this controller
   * cannot speak again.
   */
  private void stopAll() {
    playbackQueue.release();
    speaker.release();
    abandonFocus();
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
    subscription.unsubscribe();
    if (callStateMonitor != null) {
      callStateMonitor.release();
    }
    cancelPendingCallbacks();
    VoiceAudioFiles.deleteStaleFiles(context);
  }

  private void cancelPendingCallbacks() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * new Handler() binds to the looper of the thread that first calls this.
   */
  private Handler getHandler() {
    if (handler == null) {
      handler = new Handler();
    }
    return handler;
  }

  /**
   * After pending text is spoken, an active controller stops everything; otherwise the queue
   * continues.
   */
  private void resetPending() {
    pendingText = null;
    if (isActive) {
      stopAll();
    } else {
      playNextAnnouncement();
    }
  }

  private void releaseFocusAndStop() {
    abandonFocus();
    speaker.unpause();
  }

  private boolean isBusy() {
    return speaker.isBusy() || playbackQueue.isPlaying();
  }

  private boolean isInCall() {
    return getCallMonitor().isInCall();
  }

  /**
   * The skip check runs before the in-call check, so skipped items never enter the pending set.
   * During a call, items wait in pendingMessages.
   */
  public void enqueue(ListItem item) {
    if (isVoiceType(item) && shouldSkipItem((MessageListItem) item)) {
      return;
    }
    if (isInCall()) {
      pendingMessages.add(item);
      return;
    }
    downloadIfVoice(item);
  }

  private void downloadIfVoice(ListItem item) {
    MessageListItem listItem;
    // Only an item that add accepts is processed. Own voice items start downloading at once so
    // their audio is ready by their turn.
    if (messageQueue.add(item)) {
      if (isVoiceType(item)) {
        if (item.isFromMe()) {
          listItem = (MessageListItem) item;
          downloadAudio(listItem);
        }
      }
    }
  }

  private boolean shouldSkipItem(MessageListItem messageItem) {
    return
        messageItem.getMessage().isMuted() || (!silenced && isOlderThanSession(messageItem)) ||
            pendingMessages != null && pendingMessages.contains(messageItem);
  }

  private boolean isOlderThanSession(MessageListItem messageItem) {
    return messageItem.getTimestamp() < sessionStart;
  }

  private void scheduleDeferredAnnounce() {
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        announcePendingBatch();
      }
    }, 5000);
  }

  /**
   * Still in a call, or nothing pending, does nothing. Pending items are queued, with own voice
   * downloads started, and then cleared. currentItem is reset so the next announcement is not
   * compared with an item from before the call. For example, 3 pending items speak the catch-up
   * text with count 3, and 1 uses the single-message text.
   */
  void announcePendingBatch() {
    if (isInCall()) {
      return;
    }
    int count = pendingMessages.size();
    if (count == 0) {
      return;
    }
    for (ListItem item : pendingMessages) {
      downloadIfVoice(item);
    }
    pendingMessages.clear();
    currentItem = null;
    speakText(buildCatchupMessage(count));
  }

  private String buildCatchupMessage(int count) {
    if (count == 1) {
      return context.getString(R.string.voice_assist_message_call_catchup_message_single);
    } else {
      return context.getString(R.string.voice_assist_message_call_catchup_message, count);
    }
  }

  private boolean isVoiceType(ListItem item) {
    // Type 1 marks a voice message item; SimpleVoiceMessage reports 0.
    return item.getType() == 1;
  }

  private KeyedPriorityQueue.KeyExtractor<ListItem, Long> createKeyMapper() {
    return new KeyedPriorityQueue.KeyExtractor<ListItem, Long>() {
      @Override public Long extractKey(ListItem object) {
        return object.getKey();
      }
    };
  }

  /**
   * Never returns 0; with equal timestamps the first argument sorts first.
   */
  private Comparator<ListItem> createTimeComparator() {
    return new Comparator<ListItem>() {
      @Override
      public int compare(ListItem item1, ListItem item2) {
        long timestamp1 = item1.getTimestamp();
        long timestamp2 = item2.getTimestamp();
        return timestamp1 <= timestamp2 ? -1 : 1;
      }
    };
  }

  /**
   * Requires TTS ready, a non-empty queue, nothing speaking or playing, and audio focus. The head
   * is only peeked here; onDone and onPlaybackEnded remove it.
   */
  public void playNextAnnouncement() {
    if (ttsReady &&
        !messageQueue.isEmpty() && !isBusy()) {
      // We must have audio focus before playing anything.
      requestFocus();
      if (!hasAudioFocus) {
        return;
      }
      ListItem item = messageQueue.peek();
      if (item == null) {
        return;
      }
      if (isVoiceType(item)) {
        announceNow((MessageListItem) item);
      } else {
        speakWithFallback(item.getBody(), String.valueOf(item.getId()));
      }
    }
  }

  private void announceNow(MessageListItem item) {
    // Stamps the announce time so the next item's smart window is measured from now.
    item.setPosition(DateTime.now().getMillis());
    if (item.isFromMe()) {
      announceItem(item);
    } else {
      speakWithFallback(announcementFormatter.buildAnnouncement(item, currentItem),
                        String.valueOf(item.getId()));
    }
  }

  /**
   * An ineligible id does nothing. If its audio is not yet pending playback, a download starts and
   * onAudioReady retries later. Otherwise the intro text is spoken, or the item is dismissed when
   * the text is empty.
   */
  private void announceItem(MessageListItem item) {
    long id = item.getId();
    if (!isEligible(id)) {
      return;
    }
    if (!isPending(id)) {
      downloadAudio(item);
      return;
    }
    String text = announcementFormatter.buildAnnouncement(item, currentItem);
    if (!StringUtils.isEmpty(text)) {
      speakWithFallback(text, String.valueOf(item.getId()));
    } else {
      dismissItem(item);
    }
  }

  private void downloadAudio(MessageListItem message) {
    audioDownloader
        .loadFileDescriptor(message.getDetails().getContentUrl())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new AudioDownloadCallback(this, message));
  }

  private boolean isEligible(long id) {
    return playbackQueue.isRegistered(id);
  }

  private boolean isPending(long id) {
    return playbackQueue.hasValidSource(id);
  }

  /**
   * A DoubleSpeakException is only logged; the item stays at the queue head.
   */
  private void speakWithFallback(String text, String id) {
    try {
      speaker.speak(text, id);
    } catch (Speaker.DoubleSpeakException ex) {
      onError(id);
    }
  }

  private void dismissItem(MessageListItem item) {
    playbackQueue.togglePlayback(item.getId());
  }

  private KeyedPriorityQueue<ListItem, Long> createMessageQueue() {
    return new KeyedPriorityQueue<>(10, createTimeComparator(),
                                    createKeyMapper());
  }

  private class AudioDownloadCallback extends SingleResultSubscriber<FileDescriptor> {

    private VoiceAssistController controller;
    private MessageListItem item;

    AudioDownloadCallback(VoiceAssistController controller, MessageListItem item) {
      this.controller = controller;
      this.item = item;
    }

    @Override public void onSuccess(FileDescriptor descriptor) {
      controller.onAudioReady(item, descriptor);
    }

    /**
     * On a failed download the item is dropped from the queue and the next one is tried.
     */
    @Override public void onError(Throwable error) {
      AppLogger.logDebug(TAG, "Error downloading audio file. " + error.getMessage(), new Object[] {});
      error.printStackTrace();
      controller.enqueueItem(item);
      controller.playNextAnnouncement();
    }
  }

  /**
   * Removes the item from the message queue.
   */
  public void enqueueItem(MessageListItem item) {
    messageQueue.remove(item);
  }

  /**
   * The audio always goes to the playback controller. Playback starts only if this item is now at
   * the queue head.
   */
  public void onAudioReady(MessageListItem message, FileDescriptor filePath) {
    playbackQueue.setDescriptor(message.getId(), filePath);

    // If we were waiting for this download, proceed with playback
    ListItem nextItem = messageQueue.peek();
    if (nextItem != null &&
        isVoiceType(nextItem) &&
        isSameItem((MessageListItem) nextItem, message)) {
      playNextAnnouncement();
    }
  }

  private boolean isSameItem(MessageListItem item, MessageListItem secondItem) {
    return item.getId() == secondItem.getId();
  }

  private void loadSound() {
    if (soundPool == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // constrain the sound pool to a single sound
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
      } else {
        // constrain the sound pool to a single sound
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      }
    }
    // Each call loads the sound again. It plays once when loading completes, at full volume on
    // both channels with no loop at normal rate.
    soundPool.load(context, R.raw.voice_assist_on, 1);
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        soundPool.play(sampleId, 1, 1, 1, 0, 1); // Plays the sound just once
      }
    });
  }

  /**
   * Acts only while something is speaking or playing. It cuts off the current speech and speaks
   * the pending text immediately.
   */
  void replayPending() {
    if (speaker != null && isBusy()) {
      speaker.stop();
      speaker.speakNow(getPendingText(), "announcement");
    }
  }

  String getPendingText() {
    return pendingText;
  }

  void setPendingText(String text) {
    pendingText = text;
  }

  /**
   * The "announcement" id makes onDone treat completion as the end of pending text. A
   * DoubleSpeakException drops the text after logging.
   */
  void speakText(String text) {
    try {
      speaker.speak(text, "announcement");
    } catch (Speaker.DoubleSpeakException ex) {
      AppLogger.logDebug(TAG, "DoubleSpeakException!", new Object[] {});
    }
  }

  void setSessionStart(long sessionStart) {
    this.sessionStart = sessionStart;
  }
}
