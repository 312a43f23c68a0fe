/*
 * Sends shared content (text, forwarded messages, routes, locations and media URIs) to a list of
 * ShareItem targets through AccountManager, doing the work off the main thread. Callers build an
 * intent with one of the static build methods, or call a retry method that first resets the
 * account retry count. onStartCommand wraps the intent in a Message for ServiceHandler, which runs
 * on a single HandlerThread, so requests are handled one at a time in arrival order. The handler
 * counts how many send steps to expect and dispatches on the action. The send helpers record
 * completions on a shared StopCounter, which stops the service for that start id once the expected
 * count is reached. For each target, a non-null recipient is used first and the conversation id is
 * the fallback, and targets with neither are skipped.
 */
package com.prividor.android.share;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.StringUtils;
import app.model2.MessageInfo;
import com.prividor.android.api.Location;
import com.prividor.android.photos.ImageService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareService extends Service {
    private static final String logTag = ShareService.class.getSimpleName();
    private ServiceHandler serviceHandler;
    private HandlerThread handlerThread;

    @Override
    public void onCreate()
    {
        // The thread must be started before getLooper, which waits until the looper is ready, and
        // the handler can only be built on that looper.
        this.handlerThread = new HandlerThread("ShareIntentService", 10);
        this.handlerThread.start();
        Looper looper = this.handlerThread.getLooper();
        this.serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // The start id travels in arg1 so the handler can stop exactly this request, and the
            // intent travels in the data bundle.
            Message message = this.serviceHandler.obtainMessage();
            message.arg1 = startId;
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.prividor.android.share.extra.SERVICE_INTENT", intent);
            message.setData(bundle);
            this.serviceHandler.sendMessage(message);
        } else {
            // A null intent carries nothing to send, so this start id is released at once.
            stopSelf(startId);
        }
        // Not sticky: after being killed, the service is not recreated unless new start requests
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service, so binding is not supported.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Quitting the looper drops messages not yet handled, so queued shares are lost if the
        // service is destroyed early.
        this.handlerThread.quit();
        super.onDestroy();
    }

    /**
     * A text share carries only the recipients and the text, with no image list or forwarded id.
     */
    public static Intent buildTextIntent(Context context, ArrayList<ShareItem> recipients,
                                         String text)
    {
        Intent intent = new Intent(context, ShareService.class);
        intent.setAction("com.prividor.android.share.action.SEND_TEXT_MESSAGE");
        intent.putParcelableArrayListExtra("com.prividor.android.share.extra.SHARE_ADAPTER_DATA", recipients);
        intent.putExtra("com.prividor.android.share.extra.TEXT_MESSAGE", text);
        return intent;
    }

    /**
     * Only the forwarded message's local id is stored, so forwardedMessage must be non-null here,
     * and the handler looks the message up again by that id.
     */
    public static Intent buildTemplateIntent(Context context, ArrayList<ShareItem> recipients,
                                             MessageInfo forwardedMessage, String text)
    {
        Intent intent = new Intent(context, ShareService.class);
        intent.setAction("com.prividor.android.share.action.SEND_TEMPLATE_MESSAGE");
        intent.putParcelableArrayListExtra("com.prividor.android.share.extra.SHARE_ADAPTER_DATA", recipients);
        intent.putExtra("com.prividor.android.share.extra.FORWARDED_MESSAGE_ID", forwardedMessage.getLocalId());
        intent.putExtra("com.prividor.android.share.extra.TEXT_MESSAGE", text);
        return intent;
    }

    /**
     * Same extras as buildTemplateIntent but a different action, which the handler treats as a
     * forwarded non-text message followed by text.
     */
    public static Intent buildRemoteMediaIntent(Context context, ArrayList<ShareItem> recipients,
                                                MessageInfo forwardedMessage, String text)
    {
        Intent intent = new Intent(context, ShareService.class);
        intent.setAction("com.prividor.android.share.action.SEND_REMOTE_MEDIA_MESSAGE");
        intent.putParcelableArrayListExtra("com.prividor.android.share.extra.SHARE_ADAPTER_DATA", recipients);
        intent.putExtra("com.prividor.android.share.extra.FORWARDED_MESSAGE_ID", forwardedMessage.getLocalId());
        intent.putExtra("com.prividor.android.share.extra.TEXT_MESSAGE", text);
        return intent;
    }

    /**
     * The URIs travel as a list, and the handler picks the one-URI or the multi-URI path by its
     * size.
     */
    public static Intent buildMediaIntent(Context context, ArrayList<ShareItem> recipients,
                                          ArrayList<Uri> imageUris, String text)
    {
        Intent intent = new Intent(context, ShareService.class);
        intent.setAction("com.prividor.android.share.action.SEND_MEDIA_MESSAGE");
        intent.putParcelableArrayListExtra("com.prividor.android.share.extra.SHARE_ADAPTER_DATA", recipients);
        intent.putParcelableArrayListExtra("com.prividor.android.share.extra.IMAGE_MESSAGES", imageUris);
        intent.putExtra("com.prividor.android.share.extra.TEXT_MESSAGE", text);
        return intent;
    }

    /**
     * Each retry method resets the AccountManager retry count before starting the service with a
     * freshly built intent.
     */
    public static void retryText(Context context, ArrayList<ShareItem> recipients,
                                 String text)
    {
        AppLogger.logDebug(logTag, "Retry: Start Message Sending");
        AccountManager.getInstance().resetRetryCount();
        context.startService(ShareService.buildTextIntent(context, recipients, text));
    }

    public static void retryTemplate(Context context, ArrayList<ShareItem> recipients,
                                     MessageInfo forwardedMessage, String text)
    {
        AppLogger.logDebug(logTag, "Retry: Start Message Sending");
        AccountManager.getInstance().resetRetryCount();
        context.startService(ShareService.buildTemplateIntent(context, recipients, forwardedMessage, text));
    }

    public static void retryMedia(Context context, ArrayList<ShareItem> recipients,
                                  ArrayList<Uri> imageUris, String text)
    {
        AppLogger.logDebug(logTag, "Retry: Start Message Sending");
        AccountManager.getInstance().resetRetryCount();
        context.startService(ShareService.buildMediaIntent(context, recipients, imageUris, text));
    }

    public static void retryRemoteMedia(Context context, ArrayList<ShareItem> recipients,
                                        MessageInfo forwardedMessage, String text)
    {
        AppLogger.logDebug(logTag, "Retry: Start Message Sending");
        AccountManager.getInstance().resetRetryCount();
        context.startService(ShareService.buildRemoteMediaIntent(context, recipients, forwardedMessage, text));
    }

    /**
     * Forwards the route of forwardedMessage to every target. A null message or null route sends
     * nothing but still records one completion, so the counter can still reach its target.
     */
    private void sendTemplateWithRoute(ArrayList<ShareItem> recipients,
                                MessageInfo forwardedMessage,
                                String text,
                                StopCounter stopCounter)
    {
        if ((forwardedMessage != null)
                && (forwardedMessage.getRoute() != null)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    // The parent id is passed through only when it is positive, and zero or a
                    // negative value becomes 0.
                    long parentMessageId = 0L;
                    if (forwardedMessage.getParentMessageId() > 0L) {
                        parentMessageId = forwardedMessage.getParentMessageId();
                    }

                    AccountManager.getInstance().sendRouteMessage(item.getRecipient(),
                            forwardedMessage.getRoute(), parentMessageId);
                } else if (item.getConversation() != null) {
                    long parentMessageId = 0L;
                    if (forwardedMessage.getParentMessageId() > 0L) {
                        parentMessageId = forwardedMessage.getParentMessageId();
                    }

                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createRoute(forwardedMessage.getRoute(), parentMessageId));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Sends the text to recipients with sendTextMessage and to conversations as
     * MessageInfo.createVideoFromUrl(text). Text that StringUtils.isEmpty reports as empty sends
     * nothing, and one completion is recorded either way.
     */
    private void sendPlainText(ArrayList<ShareItem> recipients,
                        String text,
                        StopCounter stopCounter)
    {
        if (!StringUtils.isEmpty(text)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendTextMessage(item.getRecipient(), text);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createVideoFromUrl(text));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Same pattern, with sendDocumentMessage for recipients and createFileFromUrl for
     * conversations.
     */
    private void sendQuotedText(ArrayList<ShareItem> recipients,
                         String text,
                         StopCounter stopCounter)
    {
        if (!StringUtils.isEmpty(text)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendDocumentMessage(item.getRecipient(), text);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createFileFromUrl(text));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Same pattern, with sendStickerMessage and createImageFromUrl. sendTemplate uses this method
     * for both image and route messages.
     */
    private void sendSignedText(ArrayList<ShareItem> recipients,
                       String text,
                       StopCounter stopCounter)
    {
        if (!StringUtils.isEmpty(text)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendStickerMessage(item.getRecipient(), text);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createImageFromUrl(text));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Same pattern, with sendAudioMessage and createAudioFromUrl.
     */
    private void sendCaptionText(ArrayList<ShareItem> recipients,
                         String text,
                         StopCounter stopCounter)
    {
        if (!StringUtils.isEmpty(text)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendAudioMessage(item.getRecipient(), text);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createAudioFromUrl(text));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Records one completion per URI through sendToUri, then one more for the text even when the
     * text is empty. Example: three URIs and a text give four completions, matching
     * countRecipients' 3 + 1 when the forwarded lookup yields null or a text message.
     */
    private void sendMediaList(ArrayList<ShareItem> recipients,
                              ArrayList<Uri> images,
                              String text,
                              StopCounter stopCounter)
    {
        Iterator<Uri> iter = images.iterator();
        while (iter.hasNext()) {
            Uri uri = iter.next();
            sendToUri(recipients, uri, stopCounter);
        }
        sendLinkText(recipients, text, stopCounter);
    }

    /**
     * Single-URI variant that records one completion for the URI and one for the text.
     */
    private void sendMediaUri(ArrayList<ShareItem> recipients,
                         Uri uri,
                         String text,
                         StopCounter stopCounter)
    {
        sendToUri(recipients, uri, stopCounter);
        sendLinkText(recipients, text, stopCounter);
    }

    private void sendTemplateAndText(ArrayList<ShareItem> recipients,
                              MessageInfo forwardedMessage,
                              String text,
                              StopCounter stopCounter)
    {
        sendTemplate(recipients, forwardedMessage, stopCounter);
        sendLinkText(recipients, text, stopCounter);
    }

    /**
     * Picks the helper by message type and sends the body, or the location. The checks run in this
     * order, so the first matching type wins, and only the chosen helper records a completion.
     */
    private void sendTemplate(ArrayList<ShareItem> recipients,
                                MessageInfo forwardedMessage,
                                StopCounter stopCounter) {
        if (forwardedMessage.isImage())
            sendSignedText(recipients, forwardedMessage.getBody(), stopCounter);
        else if (forwardedMessage.isVideo())
            sendPlainText(recipients, forwardedMessage.getBody(), stopCounter);
        else if (forwardedMessage.isFile())
            sendQuotedText(recipients, forwardedMessage.getBody(), stopCounter);
        else if (forwardedMessage.isLocation())
            sendLocation(recipients, forwardedMessage.getLocation(), stopCounter);
        else if (forwardedMessage.isAudio())
            sendCaptionText(recipients, forwardedMessage.getBody(), stopCounter);
        else if (forwardedMessage.isRoute())
            sendSignedText(recipients, forwardedMessage.getBody(), stopCounter);
    }

    /**
     * Recipients get the location with a trailing 0, conversations get a location message, and a
     * null location sends nothing but still counts as done.
     */
    private void sendLocation(ArrayList<ShareItem> recipients,
                             Location location,
                             StopCounter stopCounter) {
        if (location != null) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendLocationMessage(item.getRecipient(), location, 0L);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createLocation(location));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Counts the completions to wait for, not the targets: one for non-empty text, one for a
     * non-null forwarded message that is not plain text, and one per image URI. Example: text plus
     * two URIs and no forwarded message give 1 + 0 + 2 = 3.
     */
    private int countRecipients(ArrayList<Uri> imageMessages,
                                String text,
                                MessageInfo forwardedMessage)
    {
        int recipients = 0;

        if (!StringUtils.isEmpty(text))
            recipients++;

        if (forwardedMessage != null) {
            if (!forwardedMessage.isText()) {
                recipients++;
            }
        }
        if (imageMessages != null) {
            recipients +=  imageMessages.size();
        }
        return recipients;
    }

    // Stops the service for its start id once the expected number of sends have completed.
    private class StopCounter
    {
        private final int startId;
        private final int  expectedCount;
        private final AtomicInteger  finishedCount;

        public StopCounter(int  expectedCount, int startId) {
            this.startId =startId;
            this.expectedCount = expectedCount;
            this.finishedCount = new AtomicInteger();
        }

        /**
         * Synchronized with an atomic count, so concurrent callers each add exactly one. Because
         * of the >= test, every completion at or past the target calls stopSelf(startId), and the
         * platform only honours that when startId is the latest start request.
         */
        public synchronized void recordCompletion() {
            int count = this.finishedCount.incrementAndGet();
            if (count >= this.expectedCount) {
                ShareService.this.stopSelf(this.startId);
            }
        }
    }

    // Files over the upload limit are skipped and only counted as done.
    private void checkPhotoSizeAndSend(ArrayList<ShareItem> recipients,
                               ImageService.ImageSource imageSource,
                                         StopCounter stopCounter) {
        // A file exactly at the limit is still sent, and only strictly larger files are dropped.
        long byteCount = ImageService.getFileSize(this, imageSource.uri);
        long maxSize = ImageService.getMaxUploadBytes(AccountManager.getInstance().getContext());
        if (byteCount > maxSize) {
            stopCounter.recordCompletion();
        } else {
            sendPhotoWithThumb(recipients, imageSource, stopCounter);
        }
    }

    /**
     * Fallback for sources that are neither documents nor supported. Recipients get
     * sendImageMessage, and conversations get a file message built from the URI and MIME type.
     */
    private void sendPhotoRaw(ArrayList<ShareItem> recipients,
                               ImageService.ImageSource imageSource,
                             StopCounter stopCounter) {

        if (imageSource.uri != null) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendImageMessage(item.getRecipient(), imageSource, 0L);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createFileFromUri(imageSource.uri, imageSource.mimeType));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * For supported sources, recipients get sendGifMessage and conversations get an image message
     * from the URI and MIME type.
     */
    private void sendPhotoItems(ArrayList<ShareItem> recipients,
                                  ImageService.ImageSource imageSource,
                                 StopCounter stopCounter) {

        if (imageSource.uri != null) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendGifMessage(item.getRecipient(), imageSource, 0L);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createImageFromUri(imageSource.uri, imageSource.mimeType));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Saves a video frame from the URI as a thumbnail before the null check. It then sends source
     * and thumbnail as a pair to recipients, or as a video message to conversations.
     */
    private void sendPhotoWithThumb(ArrayList<ShareItem> recipients,
                                      ImageService.ImageSource imageSource,
                                      StopCounter stopCounter) {

        ImageService imageService = AccountManager.getInstance().getPhotoManager();
        ImageService.ImageSource thumbImage = imageService.saveVideoFrame(this, imageSource.uri);

        if (imageSource.uri != null) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendImagePairMessage(item.getRecipient(), imageSource, thumbImage, 0L);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createVideo(imageSource, thumbImage));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    /**
     * Sends plain text to every target and is called after the media or forwarded item, so the
     * text goes out after it. Empty text still records one completion.
     */
    private void sendLinkText(ArrayList<ShareItem> recipients,
                             String text,
                             StopCounter stopCounter) {

        if (!StringUtils.isEmpty(text)) {
            Iterator<ShareItem> iter = recipients.iterator();
            while (iter.hasNext()) {
                ShareItem item = iter.next();
                if (item.getRecipient() != null) {
                    AccountManager.getInstance().sendTextMessage(item.getRecipient(), text);
                } else if (item.getConversation() != null) {
                    AccountManager.getInstance().sendMessageToTalker(item.getConversation().getId(),
                            MessageInfo.createText(text));
                }
            }
        }
        stopCounter.recordCompletion();
    }

    private void sendToUri(ArrayList<ShareItem> recipients,
                                Uri uri,
                                StopCounter stopCounter) {

        // The order of checks matters: a source that counts as a document takes the size-checked
        // thumbnail path even if it would also pass isSupportedSource.
        ImageService imageService = AccountManager.getInstance().getPhotoManager();
        ImageService.ImageSource imageSource = imageService.describeUri(uri);
        if (ImageService.isDocumentSource(imageSource)) {
            checkPhotoSizeAndSend(recipients, imageSource, stopCounter);
        } else if (ImageService.isSupportedSource(imageSource)) {
            sendPhotoItems(recipients, imageSource, stopCounter);
        } else {
            sendPhotoRaw(recipients, imageSource, stopCounter);
        }
    }

    /**
     * Runs every request on the HandlerThread's looper, so the sends for one intent finish in
     * sequence before the next intent is handled.
     */
    public final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
            Intent shareItent = message.getData().getParcelable("com.prividor.android.share.extra.SERVICE_INTENT");
            if (shareItent != null) {
                String action = shareItent.getAction();
                ArrayList<Uri> imageMessages = shareItent.getParcelableArrayListExtra("com.prividor.android.share.extra.IMAGE_MESSAGES");
                ArrayList<ShareItem> recipients = shareItent.getParcelableArrayListExtra("com.prividor.android.share.extra.SHARE_ADAPTER_DATA");
                // The forwarded id defaults to 0 when the intent has none, and the lookup still
                // runs, so its result also feeds countRecipients for the text and media actions.
                MessageInfo forwardedMessage = AccountManager.getInstance().requireAccountData().getMessageById(shareItent.getLongExtra("com.prividor.android.share.extra.FORWARDED_MESSAGE_ID", 0L));
                String text = shareItent.getStringExtra("com.prividor.android.share.extra.TEXT_MESSAGE");

                // Computed once for every action. A zero count means nothing would record a
                // completion, so each branch then stops the service at once.
                int recipientCount = countRecipients(imageMessages, text, forwardedMessage);

                if ("com.prividor.android.share.action.SEND_TEXT_MESSAGE".equals(action))
                {
                    if (recipientCount > 0) {
                        sendLinkText(recipients, text, new StopCounter(recipientCount, message.arg1));
                    } else {
                        ShareService.this.stopSelf(message.arg1);
                    }
                } else if ("com.prividor.android.share.action.SEND_TEMPLATE_MESSAGE".equals(action)) {
                    if (recipientCount > 0) {
                        // One counter is shared by the route step and the optional text step.
                        // Example: non-empty text and a non-text forwarded message give 2, the
                        // route records 1 and the text records 2, which reaches the target.
                        StopCounter stopCounter = new StopCounter(recipientCount, message.arg1);
                        sendTemplateWithRoute(recipients, forwardedMessage, text, stopCounter);

                        // The text after the route records its completion on the same counter.
                        if (!StringUtils.isEmpty(text)) {
                            sendLinkText(recipients, text, stopCounter);
                        }
                    } else {
                        ShareService.this.stopSelf(message.arg1);
                    }
                } else if ("com.prividor.android.share.action.SEND_TEXT_MESSAGE".equals(action)) {
                    if (recipientCount > 0) {
                        sendLinkText(recipients, text, new StopCounter(recipientCount, message.arg1));
                    } else {
                        ShareService.this.stopSelf(message.arg1);
                    }
                } else if ("com.prividor.android.share.action.SEND_MEDIA_MESSAGE".equals(action)) {
                    if (recipientCount > 0) {
                        // With no URIs, only the text is sent.
                        if ((imageMessages == null) || (imageMessages.size() == 0)) {
                            sendLinkText(recipients, text, new StopCounter(recipientCount, message.arg1));
                        } else if (imageMessages.size() > 1) {
                            sendMediaList(recipients, imageMessages, text, new StopCounter(recipientCount, message.arg1));
                        }
                        else {
                            sendMediaUri(recipients, imageMessages.get(0), text, new StopCounter(recipientCount, message.arg1));
                        }
                    } else {
                        ShareService.this.stopSelf(message.arg1);
                    }
                } else if ("com.prividor.android.share.action.SEND_REMOTE_MEDIA_MESSAGE".equals(action)) {
                    if (recipientCount > 0) {
                        // A missing or plain-text forwarded message leaves only the text to send.
                        if ((forwardedMessage == null) || forwardedMessage.isText()) {
                            sendLinkText(recipients, text, new StopCounter(recipientCount, message.arg1));
                        } else {
                            sendTemplateAndText(recipients, forwardedMessage, text, new StopCounter(recipientCount, message.arg1));
                        }
                    } else {
                        ShareService.this.stopSelf(message.arg1);
                    }
                } else {
                    // For any other action, the start id is released without sending.
                    ShareService.this.stopSelf(message.arg1);
                }
            }
            else {
                // A bundle without an intent leaves nothing to send, so the start id is released.
                ShareService.this.stopSelf(message.arg1);
            }
        }
    }
}
