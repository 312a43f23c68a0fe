package app.tasks;

import android.graphics.Point;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.prividor.android.api.Content;
import com.prividor.android.api.ContentResponseEnvelope;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.api.FileLinkEnvelope;
import com.prividor.android.api.Message;
import com.prividor.android.api.MessageEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.photos.ImageLoader;
import com.prividor.android.photos.ImageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.model.ConversationCreatedEvent;
import app.model.MessageSentEvent;
import app.util.FileCache;
import app.util.FileLinks;
import app.util.MediaUriResolver;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.core.util.Preconditions;
import app.core.util.StringUtils;

/**
 * Sends one queued outgoing message per run. It polls an id and skips it if none is queued or the
 * message was already sent. It then either creates the conversation with the message as its first
 * content, or sends the message into the existing remote conversation.
 */
public class SendMessageTask extends BaseTask {


    private static final String logTag = SendMessageTask.class.getSimpleName();

    /**
     * Static, so sends are serialised across all task instances and not only within one.
     */
    private static final Object lock = new Object();
    /**
     * Used only when the message's conversation has no remote id yet and is being created here.
     */
    private String externalId;


    public SendMessageTask() {
    }

    public SendMessageTask(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Handles Exceptions during the act of sending a Message
     * Failed Messages are marked failed in the Cache / DB, for a retry, and the UI is notified
     */

    private void handleSendFailure(final AccountManager manager, final MessageInfo message, Long messageId, final PrividorException e) {
        AppLogger.logError(logTag, "Failed to send message", e);
        //mark the message that failed (state 1), so that the retry menu and notification can resend it
        manager.requireAccountData().saveMessage(message.toBuilder().setState(1).build());

        // A remote id of 0 marks a conversation not yet created on the server. For those, no
        // notification is shown and handleApiError is skipped, but the MessageSentEvent is still posted.
        ConversationInfo conversationInfo = manager.requireAccountData().getConversationRecordById(message.getConversationId());
        if (!manager.getActivityTracker().isPendingId(message.getConversationId()) &&
                conversationInfo.getRemoteId() != 0) {
            NotificationHelper.showSendFailedNotification(conversationInfo, messageId);
        }

        if (conversationInfo.getRemoteId() != 0) {
            manager.handleApiError(e);
        }

        manager.getEventBus().post(new MessageSentEvent(e, conversationInfo.getLocalId()));
    }

    /**
     * Send a message to given conversation on the remote server. Any associated local content
     * is uploaded before the message is sent.
     *
     * @param conversationInfo the conversation to which the message should be sent
     * @param message          the message to send
     * @throws PrividorException if unable to complete message send and update
     * @see #uploadImageContent(MessageInfo)
     */

    private void sendMessage(final ConversationInfo conversationInfo, final MessageInfo message)
            throws PrividorException {
        MessageEnvelope messageEnvelope;
        final AccountManager manager = AccountManager.getInstance();

        // For media whose content is already remote, the body is sent as the content MD5. Local
        // content is uploaded first, and the MD5 returned by the server is sent instead.
        if (message.isImage()) {
            if (message.isRemoteContent()) {
                messageEnvelope = manager.getApiClient().sendImageMessage(conversationInfo.getRemoteId(), message.getBody(), message.getParentMessageId());
            } else {
                final ContentResponseEnvelope contentResponseEnvelope = uploadImageContent(message);
                messageEnvelope = manager.getApiClient().sendImageMessage(conversationInfo.getRemoteId(), contentResponseEnvelope.getContentMd5(), message.getParentMessageId());
            }
        } else if (message.isVideo()) {
            if (message.isRemoteContent()) {
                messageEnvelope = manager.getApiClient().sendVideoMessage(conversationInfo.getRemoteId(), message.getBody(), message.getParentMessageId());
            } else {
                final ContentResponseEnvelope contentResponseEnvelope = uploadVideoContent(message);
                messageEnvelope = manager.getApiClient().sendVideoMessage(conversationInfo.getRemoteId(), contentResponseEnvelope.getContentMd5(), message.getParentMessageId());
            }
        } else if (message.isAudio()) {
            if (message.isRemoteContent()) {
                messageEnvelope = manager.getApiClient().sendAudioMessage(conversationInfo.getRemoteId(), message.getBody(), message.getParentMessageId());
            } else {
                final ContentResponseEnvelope contentResponseEnvelope = uploadAudioContent(message);
                messageEnvelope = manager.getApiClient().sendAudioMessage(conversationInfo.getRemoteId(), contentResponseEnvelope.getContentMd5(), message.getParentMessageId());
            }
        } else if (message.isLocation()) {
            messageEnvelope = manager.getApiClient().sendLocationMessage(conversationInfo.getRemoteId(), message.getLocation(), message.getParentMessageId());
        } else if (message.isFile()) {
            if (message.isRemoteContent()) {
                messageEnvelope = manager.getApiClient().sendFileMessage(conversationInfo.getRemoteId(), message.getBody(), message.getParentMessageId());
            } else {
                final FileLinkEnvelope fileLinkEnvelope = uploadFile(message);
                messageEnvelope = manager.getApiClient().sendFileMessage(conversationInfo.getRemoteId(), fileLinkEnvelope.getLink().getId(), message.getParentMessageId());
            }
        } else if (message.isText()) {
            messageEnvelope = manager.getApiClient().sendMessage(conversationInfo.getRemoteId(), message);
        } else if (message.isRoute()) {
            messageEnvelope = manager.getApiClient().sendRouteMessage(conversationInfo.getRemoteId(), message.getRoute(), message.getParentMessageId());
        } else {
            // An unmatched type fails as a PrividorException, so execute treats it as a failed send
            // and marks the local message failed.
            throw new PrividorException("Unable to send messages of type '" + message.getType());
        }
        AppLogger.logInfo(logTag, "Sent " + message.getType() + " message.");

        // Get message created by the API backend in response to the submitted message.
        final MessageInfo responseMessage = MessageInfo.fromMessage(messageEnvelope.getMessage(),
                conversationInfo.getLocalId(), message.getContactId(), message.getLocalId(), true);

        // Use the response message to update our local cache
        manager.requireAccountData().replaceMessage(conversationInfo.getLocalId(),
                message.getLocalId(), responseMessage);

        // Only image messages with a local source path prime the image cache under the permanent
        // URLs.
        if (message.isImage()) {
            String localVideoPath = message.getLocalVideoPath();
            if (localVideoPath != null) {
                // Cache URI content against permanent URLs assigned by API backend.
                cacheImage(localVideoPath, responseMessage);
            }
        }
    }

    /**
     * A remote URL takes precedence: the server is given the URL and nothing is read locally. An
     * IOException is wrapped as a PrividorException, so it ends in handleSendFailure.
     */
    private static ContentResponseEnvelope uploadVideoContent(final MessageInfo message) throws PrividorException {

        final AccountManager manager = AccountManager.getInstance();
        if (message.getContentUrl() != null) {
            return manager.getApiClient().sendContent(
                    Content.buildContentWithUrl(message.getContentUrl()));
        }

        try {
            return uploadContent(Uri.parse(message.getLocalVideoPath()), message.getContentType());
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO failure while uploading video content.", e);
            throw PrividorException.wrap(e);
        }
    }

    @Override
    protected void execute() throws Exception {

        // Ensure we do not attempt to send multiple messages from multiple tasks at the same time.
        synchronized (lock) {
            final AccountManager manager = AccountManager.getInstance();

            // Checked before pollOutgoingMessageId, so an unverified account leaves the queue
            // untouched and consumes no id.
            if (manager.isNotVerified()) {
                return;
            }

            final Long messageId = manager.pollOutgoingMessageId(); // Select a message to send.
            // An id of 0 is treated the same as an empty queue.
            if (messageId == null || messageId == 0) {
                AppLogger.logWarning(logTag, "SendMessageTask enqueued but no task description available");
                return;
            }

            final MessageInfo message = manager.requireAccountData().getMessageById(messageId);
            // A message that already has a remote id was sent earlier; it is dropped without
            // sending again.
            if (message == null || message.hasRemoteId()) {
                return;
            }

            try {
                final ConversationInfo conversation = manager.requireAccountData().getConversationRecordById(message.getConversationId());
                if (conversation.getRemoteId() == 0) {
                    createConversationForMessage(conversation, message, externalId);
                } else {
                    sendMessage(conversation, message);

                    // A MessageSentEvent without an exception follows a successful send into an existing
                    // conversation; the new-conversation path posts ConversationCreatedEvent instead.
                    manager.getEventBus().post(new MessageSentEvent(conversation.getLocalId()));
                }

            } catch (final ApiException e) {
                // Rate-limit retries apply only to attachment messages. Such a message is
                // rescheduled while canRetry holds; once isRetryLimitReached holds, and in every
                // other case, it is marked failed.
                if (e.isTooManyRequests() && message.isAttachmentType() && manager.canRetry()) {
                    AppLogger.logDebug(logTag, "Retry: Rate Limit Reached! Enqueueing MessageId: " + messageId + " for retry");
                    manager.scheduleRetry(messageId, true);
                } else if (e.isTooManyRequests() && message.isAttachmentType() && manager.isRetryLimitReached()) {
                    AppLogger.logDebug(logTag, "Retry: Hit Retry Limit");
                    handleSendFailure(manager, message, messageId, e);
                } else {
                    handleSendFailure(manager, message, messageId, e);
                }
            } catch (PrividorException e) {
                handleSendFailure(manager, message, messageId,  e);
            }
        }
    }

    private void createConversationForMessage(final ConversationInfo conversation,
                                              final MessageInfo message,
                                              String externalId) throws PrividorException {
        final AccountManager manager = AccountManager.getInstance();
        final Conversation apiConversation = buildConversation(conversation, message);

        // An empty externalId leaves the conversation's external id unset.
        if (!StringUtils.isEmpty(externalId)) {
            apiConversation.setExternalId(externalId);
        }

        final ConversationEnvelope conversationEnvelope = manager.getApiClient().createConversation(apiConversation);
        AppLogger.logInfo(logTag, "Created conversation from " + message.getType() + " message.");
        // Ties the server conversation to the local conversation and message ids it was built
        // from.
        manager.requireAccountData().saveCreatedConversation(conversationEnvelope.getConversation(), conversation.getLocalId(),
                message.getLocalId(), ConversationStore.FetchDirection.UPDATE);


        // For an image message, the single message returned with the new conversation carries
        // the remote URL of the sent image; associate it with the local Uri.
        if (message.isImage() && conversationEnvelope.getConversation() != null) {
            List<Message> messages = conversationEnvelope.getConversation().getMessages();
            // The returned message is taken as the sent image only when exactly one comes back;
            // otherwise nothing is cached.
            if (messages != null && messages.size() == 1) {
                final Message msg = messages.get(0);
                final MessageInfo apiResponseMessageInfo = MessageInfo.fromMessage(
                        msg,
                        conversation.getLocalId(),
                        message.getContactId(),
                        message.getLocalId(),
                        true);
                // Cache URI content against permanent URLs returned by the API client.
                cacheImage(message.getLocalVideoPath(), apiResponseMessageInfo);
            }
        }

        manager.getEventBus().post(new ConversationCreatedEvent(conversation.getLocalId()));
    }

    /**
     * A remote URL is uploaded by reference. Otherwise, for example, a 4032x3024 photo has a long
     * side of 4032 (at least 2160), so it is resized to fit 1080 into a temporary jpeg. A
     * 1920x1080 photo has a long side of 1920 and is sent unchanged.
     */
    private static ContentResponseEnvelope uploadImageContent(final MessageInfo message) throws PrividorException {

        final AccountManager manager = AccountManager.getInstance();
        if (message.getContentUrl() != null) {
            return manager.getApiClient().sendContent(Content.buildContentWithUrl(message.getContentUrl()));
        }

        File tempFile = null;

        try {
            final ImageService photoManager = AccountManager.getInstance().getPhotoManager();
            final String imageSource = message.getLocalVideoPath();
            final Point size = photoManager.readImageSize(imageSource);
            final int longSide = Math.max(size.x, size.y);
            final String contentType;
            final Uri contentUri;

            // GIFs and images with a long side below 2160 are uploaded unchanged.
            if (message.isGif() || longSide < 2160) {
                contentUri = Uri.parse(imageSource);
                contentType = message.getContentType();
            } else {
                // Downscale larger images to fit 1080 before upload.
                final String extension = MimeTypeMap.getFileExtensionFromUrl(imageSource);
                // Assigned before resizing, so the finally block deletes the temporary file even
                // if the resize or the upload fails.
                tempFile = FileCache.getInstance().createTempFile(extension);
                // Resize and convert to jpeg.
                contentUri = photoManager.resizeImageToFit(imageSource, size, tempFile, 1080);
                contentType = "image/jpeg";
            }

            return uploadContent(contentUri, contentType);
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO failure while uploading image content.", e);
            throw PrividorException.wrap(e);
        } finally {
            //remove the downsampled image
            if (tempFile != null) {
                // A failed delete is only logged; the upload result is unaffected.
                boolean success = tempFile.delete();
                if (!success) {
                    AppLogger.logInfo(logTag, "Unable to delete temporary file used for image upload.");
                }
            }
        }
    }

    /**
     * Builds the API conversation for a local conversation not yet on the server. Local media is
     * uploaded here first, so this makes network calls and can throw.
     */
    public static Conversation buildConversation(final ConversationInfo conversation,
                                                 final MessageInfo message)
            throws PrividorException {
        final AccountManager manager = AccountManager.getInstance();
        final long accountContactId = manager.requireAccountData()
                .getOwnContactId();
        final List<Contact> contacts = manager.requireAccountData()
                .getConversationContacts(conversation.getLocalId());
        // Remove the account's own contact from the list of contacts
        for (int i = 0; i < contacts.size(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.getId() == accountContactId) {
                contacts.remove(contact);
                break;
            }
        }
        final String messageContentMd5;
        final Message apiMessage;

        if (message.isImage()) {
            if (message.isRemoteContent()) {
                // Image URI is remote and needs no upload.
                messageContentMd5 = message.getBody();
                apiMessage = Message.createFromImageContentMd5(messageContentMd5);
            } else {
                final ContentResponseEnvelope responseEnvelope = uploadImageContent(message);
                messageContentMd5 = responseEnvelope.getContentMd5();
                apiMessage = Message.createFromImageContentMd5(messageContentMd5);
            }

        } else if (message.isVideo()) {
            if (message.isRemoteContent()) {
                apiMessage = Message.createFromVideoContentMd5(message.getBody());
            } else {
                final ContentResponseEnvelope contentResponseEnvelope = uploadVideoContent(message);
                apiMessage = Message.createFromVideoContentMd5(contentResponseEnvelope.getContentMd5());
            }
        } else if (message.isAudio()) {
            if (message.isRemoteContent()) {
                apiMessage = Message.createFromAudioContentMd5(message.getBody());
            } else {
                final ContentResponseEnvelope contentResponseEnvelope = uploadAudioContent(message);
                apiMessage = Message.createFromAudioContentMd5(contentResponseEnvelope.getContentMd5());
            }
        } else if (message.isFile()) {
            if (message.isRemoteContent()) {
                apiMessage = Message.createFromFileLinkId(message.getBody());
            } else {
                final FileLinkEnvelope fileLinkEnvelope = uploadFile(message);
                apiMessage = Message.createFromFileLinkId(fileLinkEnvelope.getLink().getId());
            }
        } else if (message.isLocation()) {
            apiMessage = Message.createFromLocation(message.getLocation());
        } else if (message.isRoute()) {
            apiMessage = Message.createFromRoute(message.getRoute());
        } else {
            // Any other type, including text, becomes a plain message built from the body.
            apiMessage = new Message(message.getBody());
        }

        return Conversation.buildConversation(conversation, contacts, apiMessage);

    }

    /**
     * Caches the local image under the remote image URL, and again under the display URL when that
     * differs, opening a fresh stream for each put. An IOException is only logged, so caching
     * never fails a send.
     */
    private static void cacheImage(final String localImageUri, final MessageInfo responseMessage) {
        // The response must be an image message, or this check fails before anything is cached.
        Preconditions.checkState(responseMessage.isImage());
        final MediaUriResolver mediaUriResolver = MediaUriResolver.getInstance();

        try {
            final Uri uri = Uri.parse(localImageUri);
            if (uri != null) {
                final InputStream inputStream = mediaUriResolver.openInputStream(uri);
                if (inputStream != null) {
                    ImageLoader.getInstance().getImageCache().writeToDiskCache(
                            responseMessage.getRemoteImageUrl(), inputStream);
                }
            }
            final String imageUrl = responseMessage.getDisplayUrl();
            if (imageUrl != null && !imageUrl.equals(responseMessage.getRemoteImageUrl())) {
                final InputStream inputStream = mediaUriResolver.openInputStream(uri);
                if (inputStream != null) {
                    ImageLoader.getInstance().getImageCache()
                            .writeToDiskCache(imageUrl, inputStream);
                }
            }
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO failure while caching image content.", e);
        }
    }

    /**
     * Upload the file associated with a message and build a file link representing
     * the uploaded file. The returned file link can be used in a subsequent request to send
     * a file message.
     *
     * @param message the message with the local file metadata
     * @return a file link reference to the uploaded content
     * @throws PrividorException if anything goes wrong
     * @see #sendMessage(ConversationInfo, MessageInfo)
     */

    private static FileLinkEnvelope uploadFile(final MessageInfo message)
            throws PrividorException {
        // Any IOException is logged and rethrown as a PrividorException for the send path.
        try {
            final String contentType = message.getContentType();
            final String fileName = message.getContentName();
            final Uri fileUri = Uri.parse(message.getContentUrl());
            return uploadFileContent(fileUri, contentType, fileName);
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO failure while uploading file content.", e);
            throw PrividorException.wrap(e);
        }
    }

    /**
     * Convenience method for uploading content associated with a {@link Uri}.
     *
     * @param uri         the URI locator for the content to be uploaded.
     * @param contentType the known MIME type for the content.
     * @return the response for the uploaded content.
     */

    public static ContentResponseEnvelope uploadContent(final Uri uri, String contentType)
            throws FileNotFoundException, ApiException {
        // The stream is opened twice, once to hash and once to upload. If hashing fails with an
        // IOException, the upload goes ahead with a null MD5. An exception from the second open
        // reaches the caller.
        byte[] contentMd5 = null;

        try {
            contentMd5 = FileCache.getInstance().computeMd5(
                    MediaUriResolver.getInstance().openInputStream(uri));
        } catch (IOException e) {
            AppLogger.logError(logTag, "Failed to compute MD5 hash of the image file..", e);
        }

        Content content = Content.buildContent(
                MediaUriResolver.getInstance().openInputStream(uri),
                contentMd5, contentType);
        return AccountManager.getInstance().getApiClient().sendContent(content);

    }

    /**
     * Upload the audio file associated with a message.
     *
     * @param message the message with the local audio file metadata.
     * @return the ContentResponse with the unique content ID for the uploaded audio file.
     * @see #sendMessage(ConversationInfo, MessageInfo)
     */

    private static ContentResponseEnvelope uploadAudioContent(final MessageInfo message)
            throws PrividorException {
        try {
            final String contentType = message.getContentType();
            final Uri fileUri = Uri.parse(message.getRemoteAudioUrl());
            return uploadContent(fileUri, contentType);
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO failure while uploading audio content.", e);
            throw PrividorException.wrap(e);
        }
    }

    /**
     * Convenience method for uploading file content and building the resulting file link.
     *
     * @param fileUri     the URI locator for the content to be uploaded.
     * @param contentType the known MIME type for the content.
     * @param fileName    the file name
     * @return a file link reference to the uploaded content.
     */

    public static FileLinkEnvelope uploadFileContent(final Uri fileUri, final String contentType, final String fileName)
            throws FileNotFoundException, ApiException {
        // Same two-open pattern as uploadContent; a failed hash leaves contentMd5 null and the
        // upload still goes ahead.
        byte[] contentMd5 = null;
        try {
            contentMd5 = FileCache.getInstance().computeMd5(
                    MediaUriResolver.getInstance().openInputStream(fileUri));
        } catch (IOException e) {
            AppLogger.logError(logTag, "Failed to compute MD5 hash of the file..", e);
        }

        Content content = Content.buildContent(
                MediaUriResolver.getInstance().openInputStream(fileUri),
                contentMd5, contentType);
        // A null fileName is resolved from the URI and content type; a given name is used as it
        // is.
        return AccountManager.getInstance().getApiClient().sendFileContent(content,
                fileName == null ? FileLinks.getFileName(
                        fileUri, contentType, AccountManager.getInstance().getContext()) : fileName);
    }

}
