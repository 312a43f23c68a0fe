/*
 * Keeps, for one conversation at a time, two paged lists of attachment messages with the server's
 * total count for each: a gallery of images and videos, and a list of files. The load methods
 * reset a list and fetch its first page. The loadMore methods fetch the next page, using the
 * current list size as the offset. Each fetch runs in a Single on subscription, converts the reply
 * into MessageInfo items and appends them to the shared list, so callers see results through the
 * emitted list or the getters. Both lists share one conversationId, which isConversationChanged
 * compares against.
 */
package com.prividor.android.conversation;

import android.util.Log;

import com.prividor.android.api.MessagesEnvelope;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Message;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.MessageInfo;

import rx.Single;
import rx.exceptions.Exceptions;

public class GalleryFileManager {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the same
     * lists and totals.
     */
    static GalleryFileManager instance;

    private int galleryTotal;
    private int fileTotal;

    /**
     * Filled by appendGallery, which may replace this list with a new one rather than add to it.
     */
    private List<MessageInfo> galleryItems = new ArrayList<>();
    private List<MessageInfo> fileItems = new ArrayList<>();

    /**
     * Shared by both lists; set by loadGallery and loadFiles and reset to 0 by either clear
     * method.
     */
    private long conversationId;

    private void clearGallery() {
        if (galleryItems != null)
            galleryItems.clear();
        galleryTotal = 0;
        // Clearing the gallery also forgets the conversation, even if the file list still belongs
        // to it.
        conversationId = 0;
    }

    private void clearFiles() {
        if (fileItems != null)
            fileItems.clear();
        fileTotal = 0;
        conversationId = 0;

    }

    public static GalleryFileManager getInstance() {
        if (instance == null) {
            instance = new GalleryFileManager();
        }

        return instance;
    }

    public String getGalleryCountText() {
        // Groups digits with the default locale's separator, so 1234567 gives "1,234,567" in an
        // English locale.
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return formatter.format(galleryTotal);
    }

    public String getFileCountText() {
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        return formatter.format(fileTotal);
    }

    public int getFileCount() {
        return fileTotal;
    }

    /**
     * True whenever the given id differs from the one last loaded, including after a clear, when
     * the stored id is 0.
     */
    public boolean isConversationChanged(long convId) {
        return conversationId != convId;
    }

    public Single<List<MessageInfo>> loadGallery(long conversationId) {
        // Clears before the request is even built, so getGalleryItems is empty until the Single is
        // subscribed and succeeds.
        clearGallery();
        this.conversationId = conversationId;
        // The first page always starts at offset 0.
        return fetchGallery(
                AccountManager.getInstance().getApiClient()
                        .getBasicRequestBuilder()
                        .method("GET")
                        .url(galleryUrl(conversationId, 0)));
    }

    public Single<List<MessageInfo>> loadFiles(long conversationId) {
        clearFiles();
        this.conversationId = conversationId;
        // fileItems was just cleared, so its size gives offset 0 here.
        return fetchFiles(AccountManager.getInstance().getApiClient()
                .getBasicRequestBuilder()
                .method("GET")
                .url(filesUrl(conversationId, fileItems.size())));
    }

    public List<MessageInfo> getGalleryItems() {
        return galleryItems;
    }

    public List<MessageInfo> getFileItems() {
        return fileItems;
    }

    /**
     * The offset is the number of items already held: after one full page of 100, the next request
     * uses offset=100. The conversationId argument goes only into the URL and does not update the
     * stored id.
     */
    public Single<List<MessageInfo>> loadMoreGallery(long conversationId) {
        return fetchGallery(AccountManager.getInstance().getApiClient()
                .getBasicRequestBuilder()
                .method("GET")
                .url(galleryUrl(conversationId, galleryItems.size())));
    }

    public Single<List<MessageInfo>> loadMoreFiles(long conversationId) {
        return fetchFiles(AccountManager.getInstance().getApiClient()
                .getBasicRequestBuilder()
                .method("GET")
                .url(filesUrl(conversationId, fileItems.size())));
    }


    /**
     * On success the total is replaced with the server count and the page is appended. The live
     * list is returned, not a copy. IOException and ApiException become onError. Any other
     * exception is logged and also becomes onError.
     */
    private Single<List<MessageInfo>> fetchFiles(final HttpRequestBuilder builder) {
        return Single.fromCallable(new Callable<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() throws Exception {
                try {
                    MessagesEnvelope envelope = builder.send(MessagesEnvelope.class);
                    Log.d("GalleryFileManager", "Response AttachmentResponseEnvelop for files : " + envelope);
                    if (envelope.isSuccessful()) {
                        fileTotal = envelope.getMeta().getTotalCount();
                        appendFiles(envelope.getMessages());
                        return getFileItems();
                    }
                    throw new ApiException(envelope);
                } catch (IOException | ApiException ignore) {
                    throw Exceptions.propagate(ignore);
                } catch (Exception ex) {
                    Log.d("GalleryFileManager", "Error getting messages : " + ex.toString());
                    throw Exceptions.propagate(ex);
                }
            }
        });
    }

    /**
     * Same flow as fetchFiles, but it sets the gallery total and appends to the gallery list.
     */
    private Single<List<MessageInfo>> fetchGallery(final HttpRequestBuilder builder) {
        return Single.fromCallable(new Callable<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() throws Exception {
                try {
                    MessagesEnvelope envelope = builder.send(MessagesEnvelope.class);
                    Log.d("GalleryFileManager", "Response AttachmentResponseEnvelop for gallery : " + envelope);
                    if (envelope.isSuccessful()) {
                        // The total comes from the server's meta count, not from the list size, so
                        // it can exceed the items held until more pages load.
                        galleryTotal = envelope.getMeta().getTotalCount();
                        appendGallery(envelope.getMessages());
                        return getGalleryItems();
                    }
                    throw new ApiException(envelope);
                } catch (IOException | ApiException ignore) {
                    throw Exceptions.propagate(ignore);
                } catch (Exception ex) {
                    Log.d("GalleryFileManager", "Error getting messages : " + ex.toString());
                    throw Exceptions.propagate(ex);
                }
            }
        });
    }

    private void appendGallery(List<Message> messages) {
        // When the list is empty it is replaced by a new list instead of filled, so a reference
        // obtained earlier from getGalleryItems keeps pointing at the old, empty list.
        if (galleryItems != null && !galleryItems.isEmpty()) {
            galleryItems.addAll(toItems(messages));
        } else {
            galleryItems = toItems(messages);
        }
    }

    private String filesUrl(long conversationId, int offset) {
        StringBuilder sb = new StringBuilder();
        // Asks for file attachments in pages of at most 100.
        sb.append("/conversations/" + conversationId + "/attachments/messages?types[]=file&limit=100&offset=" + offset);
        return sb.toString();
    }

    private void appendFiles(List<Message> messages) {
        if (fileItems != null && !fileItems.isEmpty()) {
            fileItems.addAll(toItems(messages));
        } else {
            fileItems = toItems(messages);
        }
    }


    /**
     * Builds a fresh list; null or empty input yields an empty list.
     */
    private List<MessageInfo> toItems(List<Message> messageList) {
        List<MessageInfo> list = new ArrayList<>();
        if (messageList == null || messageList.size() == 0) return list;
        for (Message message : messageList) {
            // A message whose talker has no local contact gets contact id 0. The server message id
            // is passed as the local id, and every item starts unseen.
            Contact contact = AccountManager.getInstance().requireAccountData().getContactByTalkerId(message.getTalkerId());
            list.add(MessageInfo.fromMessage(message, message.getConversationId(),
                    contact != null ? contact.getId() : 0,
                    message.getId(), false));

        }
        return list;
    }

    private String galleryUrl(long conversationId, int offset) {
        StringBuilder sb = new StringBuilder();
        // Asks for image and video attachments together, at most 100 per page.
        sb.append("/conversations/" + conversationId + "/attachments/messages?types[]=image&types[]=video&limit=100&offset=" + offset);
        return sb.toString();
    }


}
