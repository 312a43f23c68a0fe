/*
 * Represents one chat message as stored on the device and converts it between the server Message
 * model, a Builder, an Android Parcel and Gson JSON fragments. Instances are made through Builder:
 * fromMessage copies a server message, the create factories make new outgoing messages, and
 * toBuilder lets copyEdited and cloneAsNew copy a message with a few fields changed. writeToParcel
 * and the Parcel constructor must move fields in the same order, with template info, parent
 * message and route carried as JSON strings and quick replies as a list of texts. The remaining
 * methods classify a message from its type, style, content type and state values, and derive
 * display urls, download file names and emoji-only checks from them; several read account data
 * through AccountManager.
 */
package app.model2;

import android.annotation.TargetApi;
import android.icu.lang.UCharacter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.prividor.android.api.Actions;
import com.prividor.android.api.Email;
import com.prividor.android.api.Location;
import com.prividor.android.api.Mention;
import com.prividor.android.api.Message;
import com.prividor.android.api.ParentMessage;
import com.prividor.android.api.QuickReply;
import com.prividor.android.api.Route;
import com.prividor.android.api.TemplateInfo;
import com.prividor.android.photos.ImageService;
import com.google.gson.Gson;

import app.core.AccountManager;
import app.core.util.ArrayUtils;
import app.core.util.Preconditions;
import app.cache.query.ConversationStore;
import app.util.FileLinks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A message as kept on the device, with a builder and parcel support.
 */
public final class MessageInfo implements Parcelable
{
    /**
     * Row id on the device; the create factories leave it at 0 and fromMessage takes it from the
     * caller.
     */
    private final long localId;
    /**
     * Server id; hasRemoteId treats only values above zero as present, which the url and path
     * getters below use to tell sent content from local content.
     */
    private final long remoteId;
    private final long conversationId;
    private final long contactId;

    /**
     * Holds the text, or for local media a uri string, or for remote media the last url segment; a
     * null body together with a non-zero deletedAt is what isDeleted reports.
     */
    private String body;
    /**
     * Milliseconds, compared against System.currentTimeMillis in isRecentOwn and isEditableText.
     */
    private final long timestamp;
    /**
     * Milliseconds; 0 means the message was never edited, which is also what fromMessage stores
     * when the server value is null.
     */
    private final long editedAt;
    /**
     * Milliseconds; 0 means not deleted, and isEditableText requires it to be 0.
     */
    private final long deletedAt;
    /**
     * The predicates here test for "default", "content" and "status"; isContent and isStatus read
     * only this field, not type.
     */
    private final String style;
    private final String type;
    /**
     * The predicates map 0 to pending, 1 to failed and 2 to delivered; fromMessage stores 3, which
     * none of them match.
     */
    private final int state;
    private final boolean seen;
    private final String contentType;
    private final String contentName;
    private final String contentUrl;
    private final String contentPreviewUrl;
    private final String contentThumbnailUrl;
    private final String resizeLink;
    private final String phoneNumber;
    /**
     * Latitude, longitude and span stay 0.0 unless setLocation received a non-null Location, and
     * getLocation rebuilds a Location from these three values.
     */
    private final double latitude;
    private final double longitude;
    private final double span;
    /**
     * The four email fields are filled together by Builder.setEmail and stay null for a message
     * built without an Email.
     */
    private final String from;
    private final String subject;
    private final String textPreview;
    private final String htmlUrl;
    /**
     * Not final, so setNonce can change it after the message is built.
     */
    private String nonce;
    private TemplateInfo templateInfo;
    /**
     * A value of 0 or less means no parent id was set; getParentMessageId then fills it from
     * parentMessage and keeps the result here.
     */
    private long parentMessageId;
    private ParentMessage parentMessage;
    private Route route;

    /**
     * The two receipt lists are never set by the builder constructor or copied by toBuilder, so
     * every built message starts with empty lists and only the add methods or the Parcel
     * constructor fill them.
     */
    private ArrayList<Long> readReceipts = new ArrayList<>();
    private ArrayList<Long> unreadReceipts = new ArrayList<>();
    /**
     * The builder constructor overwrites this initial list with builder.mentions, so a message
     * built without setMentions has null mentions.
     */
    private List<Mention> mentions = new ArrayList<>();

    /**
     * Null when there are no quick replies; getQuickReplyTextList also returns null for an empty
     * list.
     */
    private List<QuickReply> quickReplies;

    /**
     * Looked up by exact, case-sensitive mime strings; it holds three image types and is filled
     * once in the static block below.
     */
    public static final Set<String> IMAGE_MIME_TYPES = new HashSet<>();

    static {
        IMAGE_MIME_TYPES.add("image/jpeg");
        IMAGE_MIME_TYPES.add("image/gif");
        IMAGE_MIME_TYPES.add("image/png");
    }

    /**
     * Holds two video mime strings, filled in the static block that follows.
     */
    public static final Set<String> VIDEO_MIME_TYPES = new HashSet<>();

    static {
        VIDEO_MIME_TYPES.add("video/mp4");
        VIDEO_MIME_TYPES.add("video/mpeg");

        // Ordering by local id; the instance is not kept.
        new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo a, MessageInfo b) {
                return ArrayUtils.compare(a.getLocalId(), b.getLocalId());
            }
        };
    }

    /**
     * Twenty type strings that isUserMessage scans; a type not in this array, including a null
     * type, counts as a user message.
     */
    private static final String[] SYSTEM_TYPES = {
            "text", "title", "joined",
            "left", "image", "video",
            "audio", "location", "create",
            "file", "official_group", "phone_call",
            "expired", "email", "group_call_started",
            "group_call_ended", "voip_call_missed", "new_messages",
            "card", "route"
    };

    /**
     * Fifteen minutes expressed in milliseconds, that is 900000.
     */
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    /** True if the type is none of the known message types. */
    public boolean isUserMessage() {
        // Linear scan with systemType as the receiver, so a null type never matches and the method
        // then returns true.
        for (String systemType : SYSTEM_TYPES) {
            if (systemType.equals(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the smaller side of the photo service's view size, so a 1080 by 1920 view gives 1080.
     */
    public static int getMaxDimension() {
        ImageService imageService = AccountManager.getInstance().getPhotoManager();
        return Math.min(imageService.getViewWidth(), imageService.getViewHeight());
    }

    public static int getThumbnailSize() {
        // Three fifths of getMaxDimension, truncated to int: a 1080 maximum gives 648.
        return (int) (getMaxDimension() * 3.0 / 5);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies a server message into the local model; the server timestamp must be non-null because
     * getMillis is called on it without a check, while editedAt and deletedAt fall back to 0.
     */
    public static MessageInfo fromMessage(Message message, long conversationId, long contactId, long localMessageId, boolean isSelected) {
        Builder builder = new Builder();
        builder.setLocalId(localMessageId);
        builder.setRemoteId(message.getId());
        builder.setConversationId(conversationId);
        builder.setContactId(contactId);
        builder.setBody(message.getBody());
        builder.setTimestamp(message.getTimestamp().getMillis());
        builder.setEditedAt(message.getEditedAt() != null ? message.getEditedAt().getMillis() : 0L);
        builder.setDeletedAt(message.getDeletedAt() != null ? message.getDeletedAt().getMillis() : 0L);
        builder.setStyle(message.getStyle());
        // A message that carries a template is stored as type "card" whatever type the server
        // sent, so isCard and getTemplateActions work on it.
        builder.setType(message.getTemplate() != null ? "card" : message.getType());
        // Messages copied from the server get state 3, outside the 0 to 2 range the state
        // predicates test.
        builder.setState(3);
        // Seen comes from the caller's flag rather than from the server message.
        builder.setSeen(isSelected);
        builder.setContentType(message.getContentType());
        builder.setContentName(message.getContentName());
        builder.setContentUrl(message.getContentUrl());
        builder.setContentPreviewUrl(message.getContentPreviewUrl());
        builder.setContentThumbnailUrl(message.getContentThumbnailUrl());
        builder.setResizeLink(message.getResizeLink());
        builder.setPhoneNumber(message.getPhoneNumber());
        builder.setLocation(message.getLocation());
        builder.setEmail(message.getEmail());
        builder.setMentions(message.getMentions());
        builder.setNonce(message.getNonce());
        // The template is wrapped in a TemplateInfo only when present, so getTemplateId and
        // getTemplateHeaderImageUrl return null for other messages.
        builder.setTemplateInfo(message.getTemplate() != null ? new TemplateInfo(message.getTemplate()) : null);
        builder.setQuickReplies(message.getQuickReplies());
        builder.setParentMessage(message.getParentMessage());
        builder.setRoute(message.getRoute());

        return builder.build();
    }

    public static MessageInfo cloneAsNew(ConversationInfo conversationInfo, long ownContactId, MessageInfo sourceMessage) {
        // Picks a time no earlier than now and at least one millisecond after the conversation's
        // timestamp, so the copy sorts last: with now at 1000 and a conversation timestamp of 1500
        // the copy gets 1501.
        long timestamp = Math.max(System.currentTimeMillis(), conversationInfo.getTimestamp() + 1);
        // Starts from every field the source carries through toBuilder, including its local id,
        // body, content and template, but not its receipts.
        Builder builder = sourceMessage.toBuilder();
        builder.setContactId(ownContactId);
        builder.setConversationId(conversationInfo.getLocalId());
        builder.setTimestamp(timestamp);
        // Remote id 0 makes hasRemoteId false and state 0 makes isPending true, so the copy is
        // treated as a new unsent message of the own contact.
        builder.setRemoteId(0);
        builder.setState(0);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Builds an outgoing text with mentions, a nonce and an optional parent; ids, timestamp and
     * state stay 0, so the result is pending until those are set elsewhere.
     */
    public static MessageInfo createTextWithMentions(String text, List<Mention> mentions, String nonce, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("text");
        builder.setStyle("default");
        builder.setBody(text);
        builder.setMentions(mentions);
        builder.setNonce(nonce);
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * The audio's uri string becomes the body and its mime type the content type; style "content"
     * makes isContent true for this message.
     */
    public static MessageInfo createAudio(ImageService.ImageSource audioSource) {
        Builder builder = newBuilder();
        builder.setType("audio");
        builder.setStyle("content");
        builder.setBody(audioSource.uri.toString());
        builder.setContentType(audioSource.mimeType);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Wraps the uri and mime type in an ImageSource and delegates, so the result matches
     * createImageFromSource.
     */
    public static MessageInfo createImageFromUri(Uri imageUri, String contentType) {
        return createImageFromSource(new ImageService.ImageSource(imageUri, contentType));
    }

    public static MessageInfo createFileFromUri(Uri fileUri, String contentType) {
        return createFileFromSource(new ImageService.ImageSource(fileUri, contentType));
    }

    /**
     * Same fields as createAudio plus a parent message id for replies.
     */
    public static MessageInfo createAudioAt(ImageService.ImageSource audioSource, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("audio");
        builder.setStyle("content");
        builder.setBody(audioSource.uri.toString());
        builder.setContentType(audioSource.mimeType);
        builder.setSeen(true);
        builder.setParentMessageId(parentMessageId);
        return builder.build();
    }

    /**
     * Same fields as createImageFromSource plus a parent message id.
     */
    public static MessageInfo createImageFromSourceAt(ImageService.ImageSource imageSource, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("image");
        builder.setStyle("default");
        builder.setBody(imageSource.uri.toString());
        builder.setContentType(imageSource.mimeType);
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Remote file message: the body is the link id cut out of the url by extractLinkId, and the
     * content type "remoteContent" is what isRemoteContent checks.
     */
    public static MessageInfo createFileFromUrl(String url) {
        Builder builder = newBuilder();
        builder.setType("file");
        builder.setStyle("content");
        builder.setBody(extractLinkId(url));
        builder.setContentType("remoteContent");
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Returns the text after the last slash: "a/b/c.jpg" gives "c.jpg", a string without a slash
     * is returned whole, and a trailing slash gives an empty string.
     */
    private static String lastPathSegment(String link) {
        int pos = link.lastIndexOf("/");
        return (pos == -1) ? link : link.substring(pos + 1);
    }

    /**
     * Remote image message whose body is only the last url segment, marked with the
     * "remoteContent" content type.
     */
    public static MessageInfo createImageFromUrl(String url) {
        Builder builder = newBuilder();
        builder.setType("image");
        builder.setStyle("default");
        builder.setBody(lastPathSegment(url));
        builder.setContentType("remoteContent");
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Local image message; the body is the uri string, which getLocalImagePath and getDisplayUrl
     * later return for unsent images.
     */
    public static MessageInfo createImageFromSource(ImageService.ImageSource imageSource) {
        Builder builder = newBuilder();
        builder.setType("image");
        builder.setStyle("default");
        builder.setBody(imageSource.uri.toString());
        builder.setContentType(imageSource.mimeType);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Local file message; the uri is stored both as body and as content url, so getLocalFilePath
     * and getMediaUrl both find it.
     */
    public static MessageInfo createFileFromSource(ImageService.ImageSource fileSource) {
        Builder builder = newBuilder();
        builder.setType("file");
        builder.setStyle("default");
        builder.setBody(fileSource.uri.toString());
        builder.setContentUrl(fileSource.uri.toString());
        builder.setContentType(fileSource.mimeType);
        // The displayed file name is resolved from the uri and mime type with the application
        // context held by AccountManager, and becomes contentName, which getDownloadFileName
        // prefers.
        String fileName = FileLinks.getFileName(fileSource.uri, fileSource.mimeType, AccountManager.getInstance().getContext());
        builder.setContentName(fileName);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Same fields as createFileFromSource plus a parent message id.
     */
    public static MessageInfo createFileFromSourceAt(ImageService.ImageSource fileSource, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("file");
        builder.setStyle("default");
        builder.setBody(fileSource.uri.toString());
        builder.setContentUrl(fileSource.uri.toString());
        builder.setContentType(fileSource.mimeType);
        String fileName = FileLinks.getFileName(fileSource.uri, fileSource.mimeType, AccountManager.getInstance().getContext());
        builder.setContentName(fileName);
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Plain outgoing text with default style; isThumbsUp and isEmojiOnly later inspect this body.
     */
    public static MessageInfo createText(String text) {
        Builder builder = newBuilder();
        builder.setType("text");
        builder.setStyle("default");
        builder.setBody(text);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Local video message; the thumbnail source is optional and a null thumb leaves the thumbnail
     * url null.
     */
    public static MessageInfo createVideo(ImageService.ImageSource videoSource,
                                          ImageService.ImageSource thumb) {
        Builder builder = newBuilder();
        builder.setType("video");
        builder.setStyle("default");
        builder.setBody(videoSource.uri.toString());
        builder.setContentType(videoSource.mimeType);
        // getDisplayUrl returns this thumbnail url for a video without a remote id, so a local
        // video without a thumb shows no preview url.
        builder.setContentThumbnailUrl(thumb == null ? null : thumb.uri.toString());
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Remote video message whose body is the last url segment, marked as remote content.
     */
    public static MessageInfo createVideoFromUrl(String url)
    {
        Builder builder = newBuilder();
        builder.setType("video");
        builder.setStyle("default");
        builder.setBody(lastPathSegment(url));
        builder.setContentType("remoteContent");
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Same fields as createVideo plus a parent message id.
     */
    public static MessageInfo createVideoAt(ImageService.ImageSource videoSource,
                                            ImageService.ImageSource thumb,
                                            long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("video");
        builder.setStyle("default");
        builder.setBody(videoSource.uri.toString());
        builder.setContentType(videoSource.mimeType);
        builder.setContentThumbnailUrl(thumb == null ? null : thumb.uri.toString());
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Remote audio message whose body is the last url segment, with style "content" like local
     * audio.
     */
    public static MessageInfo createAudioFromUrl(String url)
    {
        Builder builder = newBuilder();
        builder.setType("audio");
        builder.setStyle("content");
        builder.setBody(lastPathSegment(url));
        builder.setContentType("remoteContent");
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Location message; the body stays null and only latitude, longitude and span carry the data.
     */
    public static MessageInfo createLocation(Location location) {
        Builder builder = newBuilder();
        builder.setType("location");
        builder.setStyle("default");
        builder.setLocation(location);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Same fields as createLocation plus a parent message id.
     */
    public static MessageInfo createLocationAt(Location location, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("location");
        builder.setStyle("default");
        builder.setLocation(location);
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Route message with style "content"; the route object is kept as is and written to a parcel
     * as JSON.
     */
    public static MessageInfo createRoute(Route route, long parentMessageId) {
        Builder builder = newBuilder();
        builder.setType("route");
        builder.setStyle("content");
        builder.setRoute(route);
        builder.setParentMessageId(parentMessageId);
        builder.setSeen(true);
        return builder.build();
    }

    /**
     * Copies every field of the original and replaces only body, deletion time, edit time and
     * mentions; passing a non-zero deletedAt with a null body makes isDeleted true on the result.
     */
    public static MessageInfo copyEdited(MessageInfo originalMessage, long editedAt, long deletedAt,
                                         String newBody, List<Mention> mentions) {
        Builder builder = originalMessage.toBuilder();
        builder.setBody(newBody);
        builder.setDeletedAt(deletedAt);
        builder.setEditedAt(editedAt);
        builder.setMentions(mentions);
        return builder.build();
    }

    /**
     * Gson returns null for a null input, and the Parcel constructor relies on that when no route
     * was stored.
     */
    public static Route parseRoute(String routeJson) {
        return new Gson().fromJson(routeJson, Route.class);
    }

    /**
     * Reverses getParentMessageJson for the Parcel constructor.
     */
    public static ParentMessage parseParentMessage(String s) {
        return new Gson().fromJson(s, ParentMessage.class);
    }

    /**
     * Reverses getTemplateInfoJson for the Parcel constructor.
     */
    public static TemplateInfo parseTemplateInfo(String s) {
        return new Gson().fromJson(s, TemplateInfo.class);
    }

    /**
     * Splits on commas with no trimming: "a,b" gives two replies, while a null or empty string
     * gives null rather than an empty list.
     */
    public static List<QuickReply> parseQuickReplies(String quickRepliesText) {
        if (quickRepliesText == null || quickRepliesText.isEmpty()) {
            return null;
        }
        return toQuickReplies(Arrays.asList(quickRepliesText.split(",")));
    }

    /**
     * Returns the template's actions, or null if there are none.
     */
    public List<Actions> getTemplateActions() {
        // Returns null, not an empty list, when there is no template, no action array or a
        // zero-length array.
        if (templateInfo != null && templateInfo.getActions() != null && templateInfo.getActions().length > 0) {
            // Arrays.asList gives a fixed-size list view over the template's action array.
            return Arrays.asList(templateInfo.getActions());
        }
        return null;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * A null template serializes to the JSON literal null, which parseTemplateInfo turns back into
     * null.
     */
    public String getTemplateInfoJson() {
        return new Gson().toJson(templateInfo);
    }

    /**
     * Compares ids, timestamp, state, seen, coordinates and the string fields; edit and delete
     * times, nonce, mentions, template, quick replies, parent, route and receipts are not
     * compared, so messages differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MessageInfo that = (MessageInfo) o;
        if (localId != that.localId) return false;
        if (remoteId != that.remoteId) return false;
        if (conversationId != that.conversationId) return false;
        if (contactId != that.contactId) return false;
        if (timestamp != that.timestamp) return false;
        if (state != that.state) return false;
        if (seen != that.seen) return false;
        // Double.compare makes two NaN values equal and tells 0.0 from -0.0, the same way
        // doubleToLongBits behaves in hashCode.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.span, span) != 0) return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (style != null ? !style.equals(that.style) : that.style != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null) return false;
        if (contentName != null ? !contentName.equals(that.contentName) : that.contentName != null) return false;
        if (contentUrl != null ? !contentUrl.equals(that.contentUrl) : that.contentUrl != null) return false;
        if (contentPreviewUrl != null ? !contentPreviewUrl.equals(that.contentPreviewUrl) : that.contentPreviewUrl != null) return false;
        if (contentThumbnailUrl != null ? !contentThumbnailUrl.equals(that.contentThumbnailUrl) : that.contentThumbnailUrl != null) return false;
        if (resizeLink != null ? !resizeLink.equals(that.resizeLink) : that.resizeLink != null) return false;
        if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (textPreview != null ? !textPreview.equals(that.textPreview) : that.textPreview != null) return false;
        return htmlUrl != null ? htmlUrl.equals(that.htmlUrl) : that.htmlUrl == null;
    }

    /**
     * Mixes exactly the fields that equals compares, in the usual multiply-by-31 pattern, so equal
     * messages always hash equal.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each 64-bit long into 32 bits by XOR of its high and low halves before mixing.
        result = (int) (localId ^ (localId >>> 32));
        result = 31 * result + (int) (remoteId ^ (remoteId >>> 32));
        result = 31 * result + (int) (conversationId ^ (conversationId >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + state;
        result = 31 * result + (seen ? 1 : 0);
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + (contentName != null ? contentName.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        result = 31 * result + (contentPreviewUrl != null ? contentPreviewUrl.hashCode() : 0);
        result = 31 * result + (contentThumbnailUrl != null ? contentThumbnailUrl.hashCode() : 0);
        result = 31 * result + (resizeLink != null ? resizeLink.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        // Doubles are hashed through their raw bit pattern, matching the Double.compare test in
        // equals.
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(span);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (textPreview != null ? textPreview.hashCode() : 0);
        result = 31 * result + (htmlUrl != null ? htmlUrl.hashCode() : 0);
        return result;
    }

    /**
     * Lists every field including receipts, mentions and the parsed objects, so the output can
     * contain message text and contact data.
     */
    @Override
    public String toString() {
        return "MessageInfo{" +
                "_id=" + localId +
                ", _remoteId=" + remoteId +
                ", _conversationId=" + conversationId +
                ", _contactId=" + contactId +
                ", _body='" + body + '\'' +
                ", _timestamp=" + timestamp +
                ", _editedAt=" + editedAt +
                ", _deletedAt=" + deletedAt +
                ", _style='" + style + '\'' +
                ", _type='" + type + '\'' +
                ", _state=" + state +
                ", _seen=" + seen +
                ", _contentType='" + contentType + '\'' +
                ", _contentName='" + contentName + '\'' +
                ", _contentUrl='" + contentUrl + '\'' +
                ", _contentPreviewUrl='" + contentPreviewUrl + '\'' +
                ", _contentThumbnailUrl='" + contentThumbnailUrl + '\'' +
                ", _resizeLink='" + resizeLink + '\'' +
                ", _phoneNumber='" + phoneNumber + '\'' +
                ", _latitude=" + latitude +
                ", _longitude=" + longitude +
                ", _span=" + span +
                ", _from='" + from + '\'' +
                ", _subject='" + subject + '\'' +
                ", _textPreview='" + textPreview + '\'' +
                ", _htmlUrl='" + htmlUrl + '\'' +
                ", _readReceipts=" + readReceipts +
                ", _unreadReceipts=" + unreadReceipts +
                ", _mentions = " + mentions +
                ", _templateInfo = " + templateInfo +
                ", _quickReplies = " + quickReplies +
                ", _parentMessageId =" + parentMessageId +
                ", _parentMessage =" + parentMessage +
                ", _route =" + route +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields in exactly this order and with these types; adding,
        // removing or reordering a write without the matching read shifts every later field.
        dest.writeLong(this.localId);
        dest.writeLong(this.remoteId);
        dest.writeLong(this.conversationId);
        dest.writeLong(this.contactId);
        dest.writeString(this.body);
        dest.writeLong(this.timestamp);
        dest.writeString(this.style);
        dest.writeString(this.type);
        dest.writeInt(this.state);
        // The boolean travels as one byte, read back as true for any non-zero value.
        dest.writeByte(this.seen ? (byte) 1 : (byte) 0);
        dest.writeString(this.contentType);
        dest.writeString(this.contentName);
        dest.writeString(this.contentUrl);
        dest.writeString(this.contentPreviewUrl);
        dest.writeString(this.contentThumbnailUrl);
        dest.writeString(this.resizeLink);
        dest.writeString(this.phoneNumber);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.span);
        // A null receipt list is written as an empty array, so the reader always gets a non-null
        // array.
        dest.writeLongArray(toLongArray(this.readReceipts));
        dest.writeLongArray(toLongArray(this.unreadReceipts));
        dest.writeString(this.from);
        dest.writeString(this.subject);
        dest.writeString(this.textPreview);
        dest.writeString(this.htmlUrl);
        dest.writeString(this.nonce);
        // Template, parent message and route are written as Gson JSON strings rather than as
        // parcelables.
        dest.writeString(this.getTemplateInfoJson());
        dest.writeLong(this.editedAt);
        dest.writeLong(this.deletedAt);
        // Quick replies travel as a list of texts, or null when there are none.
        dest.writeStringList(this.getQuickReplyTextList());
        // Goes through the getter, so a parent id derived from parentMessage is written even if
        // the field was still 0.
        dest.writeLong(this.getParentMessageId());
        dest.writeString(this.getParentMessageJson());
        dest.writeString(this.getRouteJson());
    }

    /**
     * Joins the quick reply texts through the list's toString with the brackets removed: ["Yes",
     * "No"] becomes "Yes, No"; null when there are no replies.
     */
    public String getQuickReplyTexts() {
        ArrayList<String> quickReplyTexts = getQuickReplyTextList();
        if (quickReplyTexts == null) {
            return null;
        }
        return quickReplyTexts.toString().replace("[", "").replace("]", "");
    }

    /**
     * A null route becomes the JSON literal null.
     */
    public String getRouteJson() {
        return new Gson().toJson(route);
    }

    public String getParentMessageJson() {
        return new Gson().toJson(parentMessage);
    }

    /**
     * Must mirror writeToParcel field for field; the CREATOR below is the only caller shown.
     */
    protected MessageInfo(Parcel in) {
        this.localId = in.readLong();
        this.remoteId = in.readLong();
        this.conversationId = in.readLong();
        this.contactId = in.readLong();
        this.body = in.readString();
        this.timestamp = in.readLong();
        this.style = in.readString();
        this.type = in.readString();
        this.state = in.readInt();
        // Any non-zero byte reads back as seen.
        this.seen = in.readByte() != 0;
        this.contentType = in.readString();
        this.contentName = in.readString();
        this.contentUrl = in.readString();
        this.contentPreviewUrl = in.readString();
        this.contentThumbnailUrl = in.readString();
        this.resizeLink = in.readString();
        this.phoneNumber = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.span = in.readDouble();
        // These lists replace the initialized empty lists with fresh ones built from the parcel
        // arrays.
        this.readReceipts = toLongList(in.createLongArray());
        this.unreadReceipts = toLongList(in.createLongArray());
        this.from = in.readString();
        this.subject = in.readString();
        this.textPreview = in.readString();
        this.htmlUrl = in.readString();
        this.nonce = in.readString();
        // Template, parent message and route are parsed back from their JSON strings, giving null
        // where null was written.
        this.templateInfo = parseTemplateInfo(in.readString());
        this.editedAt = in.readLong();
        this.deletedAt = in.readLong();
        // createStringArrayList returns null when a null list was written, and toQuickReplies
        // passes that null through.
        this.quickReplies = toQuickReplies(in.createStringArrayList());
        this.parentMessageId = in.readLong();
        this.parentMessage = parseParentMessage(in.readString());
        this.route = parseRoute(in.readString());
    }

    /**
     * Unboxes each element; a null list becomes an empty array so writeLongArray never receives
     * null.
     */
    private long[] toLongArray(ArrayList<Long> list) {
        if (list == null) {
            return new long[]{};
        }
        long[] longArray = new long[list.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = list.get(i);
        }
        return longArray;
    }

    /**
     * Wraps each text in a QuickReply, keeping order and duplicates; null input gives null.
     */
    private static List<QuickReply> toQuickReplies(List<String> texts) {
        if (texts == null) {
            return null;
        }
        List<QuickReply> replies = new ArrayList<>();
        for (String text : texts) {
            replies.add(new QuickReply(text));
        }
        return replies;
    }

    /**
     * Boxes each value into a new list; the array must be non-null, which holds for arrays written
     * by toLongArray.
     */
    private ArrayList<Long> toLongList(long[] longs) {
        ArrayList<Long> list = new ArrayList<>();
        for (long value : longs) {
            list.add(value);
        }
        return list;
    }

    /**
     * The Android framework uses this to rebuild instances and arrays from a Parcel.
     */
    public final static Parcelable.Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel source) {
            return new MessageInfo(source);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    /**
     * Create a builder copy of this object sufficient for copying with
     * modification.
     */
    public Builder toBuilder() {
        // Receipts are not copied, so a message built from this builder starts with empty receipt
        // lists.
        Builder result = newBuilder();
        result.setLocalId(localId);
        result.setRemoteId(remoteId);
        result.setConversationId(conversationId);
        result.setContactId(contactId);
        result.setTimestamp(timestamp);
        result.setEditedAt(editedAt);
        result.setDeletedAt(deletedAt);
        result.setStyle(style);
        result.setType(type);
        result.setBody(body);
        result.setState(state);
        result.setSeen(seen);
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setSpan(span);
        result.setContentType(contentType);
        result.setContentName(contentName);
        result.setContentUrl(contentUrl);
        result.setContentPreviewUrl(contentPreviewUrl);
        result.setContentThumbnailUrl(contentThumbnailUrl);
        result.setResizeLink(resizeLink);
        result.setPhoneNumber(phoneNumber);
        result.setFrom(from);
        result.setSubject(subject);
        result.setTextPreview(textPreview);
        result.setHtmlUrl(htmlUrl);
        // Passes the same mentions, template, quick reply and parent objects, so the copy shares
        // those references with this message.
        result.setMentions(mentions);
        result.setNonce(nonce);
        result.setTemplateInfo(templateInfo);
        result.setQuickReplies(quickReplies);
        result.setParentMessageId(parentMessageId);
        result.setParentMessage(parentMessage);
        result.setRoute(route);
        return result;
    }

    /**
     * Mutable collector of all fields; every setter returns the builder for chaining, and unset
     * fields stay at 0, false or null.
     */
    public static final class Builder {
        private long localId;
        private long remoteId;
        private long conversationId;
        private long contactId;
        private String body;
        private long timestamp;
        private long editedAt;
        private long deletedAt;
        private String style;
        private String type;
        private int state;
        private boolean seen;
        private String contentType;
        private String contentName;
        private String contentUrl;
        private String contentPreviewUrl;
        private String contentThumbnailUrl;
        /**
         * Unlike the other fields this one is public and can also be assigned directly.
         */
        public String resizeLink;
        private String phoneNumber;
        private double latitude;
        private double longitude;
        private double span;
        private String from;
        private String subject;
        private String textPreview;
        private String htmlUrl;
        private List<Mention> mentions;
        private String nonce;
        private TemplateInfo templateInfo;
        private List<QuickReply> quickReplies;
        private long parentMessageId;
        private ParentMessage parentMessage;
        private Route route;

        public Builder setContactId(long contactId) {
            this.contactId = contactId;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setConversationId(long conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder setContentName(String contentName) {
            this.contentName = contentName;
            return this;
        }

        public Builder setLocalId(long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setDeletedAt(long deletedAt) {
            this.deletedAt = deletedAt;
            return this;
        }

        public Builder setSeen(boolean seen) {
            this.seen = seen;
            return this;
        }

        public Builder setStyle(String style) {
            this.style = style;
            return this;
        }

        public Builder setParentMessageId(long parentMessageId) {
            this.parentMessageId = parentMessageId;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setContentPreviewUrl(String contentPreviewUrl) {
            this.contentPreviewUrl = contentPreviewUrl;
            return this;
        }

        public Builder setResizeLink(String resizeLink) {
            this.resizeLink = resizeLink;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setEditedAt(long editedAt) {
            this.editedAt = editedAt;
            return this;
        }

        public Builder setSpan(double span) {
            this.span = span;
            return this;
        }

        public Builder setRemoteId(long remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setTextPreview(String textPreview) {
            this.textPreview = textPreview;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setContentThumbnailUrl(String contentThumbnailUrl) {
            this.contentThumbnailUrl = contentThumbnailUrl;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setFrom(String from)
        {
            this.from = from;
            return this;
        }

        public Builder setHtmlUrl(String htmlUrl)
        {
            this.htmlUrl = htmlUrl;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * A null location leaves the coordinates untouched instead of resetting them to 0.
         */
        public Builder setLocation(Location location) {
            if (location != null) {
                setLatitude(location.getLatitude());
                setLongitude(location.getLongitude());
                setSpan(location.getSpan());
            }
            return this;
        }

        /**
         * A null email leaves all four email fields as they were.
         */
        public Builder setEmail(Email email) {
            if (email != null) {
                setFrom(email.getFrom());
                setSubject(email.getSubject());
                setTextPreview(email.getTextPreview());
                setHtmlUrl(email.getHtmlUrl());
            }
            return this;
        }

        public Builder setMentions(List<Mention> mentions) {
            this.mentions = mentions;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setTemplateInfo(TemplateInfo templateInfo) {
            this.templateInfo = templateInfo;
            return this;
        }

        public Builder setQuickReplies(List<QuickReply> quickReplies) {
            this.quickReplies = quickReplies;
            return this;
        }

        public Builder setParentMessage(ParentMessage parentMessage) {
            this.parentMessage = parentMessage;
            return this;
        }

        public Builder setRoute(Route route) {
            this.route = route;
            return this;
        }

        /**
         * Each call creates a new message from the current builder values; the builder can be
         * changed and reused afterwards.
         */
        public MessageInfo build() {
            return new MessageInfo(this);
        }
    }

    /**
     * Copies each builder field as is; lists and objects are stored by reference, and receipts are
     * left as the initialized empty lists.
     */
    private MessageInfo(Builder builder) {
        this.localId = builder.localId;
        this.remoteId = builder.remoteId;
        this.conversationId = builder.conversationId;
        this.contactId = builder.contactId;
        this.body = builder.body;
        this.timestamp = builder.timestamp;
        this.editedAt = builder.editedAt;
        this.deletedAt = builder.deletedAt;
        this.style = builder.style;
        this.type = builder.type;
        this.state = builder.state;
        this.seen = builder.seen;
        this.contentType = builder.contentType;
        this.contentName = builder.contentName;
        this.contentUrl = builder.contentUrl;
        this.contentPreviewUrl = builder.contentPreviewUrl;
        this.contentThumbnailUrl = builder.contentThumbnailUrl;
        this.resizeLink = builder.resizeLink;
        this.phoneNumber = builder.phoneNumber;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.span = builder.span;
        this.from = builder.from;
        this.subject = builder.subject;
        this.textPreview = builder.textPreview;
        this.htmlUrl = builder.htmlUrl;
        this.mentions = builder.mentions;
        this.nonce = builder.nonce;
        this.templateInfo = builder.templateInfo;
        this.quickReplies = builder.quickReplies;
        this.parentMessageId = builder.parentMessageId;
        this.parentMessage = builder.parentMessage;
        this.route = builder.route;
    }

    /**
     * Creates a new Location on every call; a message never given a location returns one with all
     * three values 0.
     */
    public Location getLocation() {
        return new Location(latitude, longitude, span);
    }

    /**
     * Empties both receipt lists in place; callers that hold the lists from the getters see them
     * emptied.
     */
    public void clearReceipts() {
        readReceipts.clear();
        unreadReceipts.clear();
    }

    /**
     * Appends without a duplicate check, so the same contact can be listed twice.
     */
    public void addReadReceipt(long contactId) {
        this.readReceipts.add(contactId);
    }

    public void addUnreadReceipt(long contactId) {
        this.unreadReceipts.add(contactId);
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public long getContactId() {
        return contactId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public long getEditedAt() {
        return editedAt;
    }

    public long getLocalId() {
        return localId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    /**
     * Zero and negative ids both count as absent.
     */
    public boolean hasRemoteId() {return remoteId > 0L;}

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpan() {
        return span;
    }

    public String getBody() {
        return body;
    }

    public String getContentName() {
        return contentName;
    }

    public String getContentPreviewUrl() {
        return contentPreviewUrl;
    }

    public String getResizeLink() {
        return resizeLink;
    }

    public Route getRoute() {
        return route;
    }

    public ParentMessage getParentMessage() {
        return parentMessage;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getTextPreview() {
        return textPreview;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getContentThumbnailUrl() {
        return contentThumbnailUrl;
    }

    /**
     * Prefers the explicit resize link; otherwise turns the thumbnail url into a template by
     * appending "-{size}", so "t/42" becomes "t/42-{size}"; null when neither is set.
     */
    public String getResizeUrl() {
        if (resizeLink != null) {
            return resizeLink;
        } else if (contentThumbnailUrl != null) {
            return contentThumbnailUrl + "-{size}";
        }
        return null;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    public int getState() {
        return state;
    }

    public boolean isSeen() {
        return seen;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<Long> getReadReceipts() {
        return readReceipts;
    }

    public List<Long> getUnreadReceipts() {
        return unreadReceipts;
    }

    public List<Mention> getMentions() {
        return mentions;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Requires account data to be loaded, then checks that the sender is the own contact and the
     * message is within the edit period.
     */
    public boolean isRecentOwn() {
        ConversationStore store = AccountManager.getInstance().requireAccountData();
        boolean isMine = contactId == store.getOwnContactId();
        // Elapsed time is cut to whole seconds before the comparison: a message sent 125900 ms ago
        // counts as 125 seconds and passes with a period of 125.
        return isMine && ((System.currentTimeMillis() - timestamp) / 1000) <= store.getMaxMessageEditPeriod();
    }

    /**
     * Tests the style, not the type, so a status message can still have type "text".
     */
    public boolean isStatus() {
        return "status".equals(style);
    }

    public List<QuickReply> getQuickReplies() {
        return quickReplies;
    }

    /**
     * Lazily falls back to the parent message's id when no positive id was set, and stores it so
     * later calls skip the lookup.
     */
    public long getParentMessageId() {
        if (parentMessageId <= 0) {
            if (parentMessage != null) {
                parentMessageId = parentMessage.getId();
            }
        }

        return parentMessageId;
    }

    /**
     * Builds a file name in this order: the content name, adjusted for office mime types; else the
     * last path segment of the content url plus an extension from the mime type; else the remote
     * id plus that extension.
     */
    public String getDownloadFileName() {
        String mimeType = getContentType();
        String filename = null;
        String ext = null;

        // Custom filename from the content name
        String customFilename = getContentName();
        if (customFilename != null) {

            // If custom filename has extension
            // remember that extension
            int extInd = customFilename.lastIndexOf('.');
            if (extInd >= 0) {
                ext = customFilename.substring(extInd + 1);
            }

            // If it is a docs mime type but hasn't a known extension
            // use guessed extension instead
            if (ImageService.officeMimeTypes.contains(mimeType) && !ImageService.officeExtensions.contains(ext)) {
                // For an office mime type whose current extension is not one of the office
                // extensions, an extension is appended to the full name, so "notes.txt" becomes
                // "notes.txt" plus a dot and the guessed extension.
                ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentType());
                if (ext == null) {
                    // When MimeTypeMap knows no extension, three fixed document mime types are
                    // mapped by hand to docx, xlsx and pptx; other types keep ext null.
                    if (ImageService.googleDocsMimeTypes.contains(mimeType)) {
                        if ("application/vnd.google-apps.document".equalsIgnoreCase(mimeType)) {
                            ext = "docx";
                        } else if ("application/vnd.google-apps.spreadsheet".equalsIgnoreCase(mimeType)) {
                            ext = "xlsx";
                        } else if ("application/vnd.google-apps.presentation".equalsIgnoreCase(mimeType)) {
                            ext = "pptx";
                        }
                    }
                }
                // With no extension found the content name is returned unchanged.
                if (ext != null) {
                    filename = customFilename + "." + ext;
                } else {
                    filename = customFilename;
                }
            } else {
                filename = customFilename;
            }
            return filename;
        }
        // Get default filename with correct extension
        // depending on mime type
        if (mimeType != null) {
            // MimeTypeMap maps a mime type to its usual extension, for example "image/png" to
            // "png", and returns null for unknown types.
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        // If there is no content url, use the remote id as filename with mime type extension
        if (getContentUrl() == null) {
            // Without a content url the remote id names the file: remote id 42 with "image/png"
            // gives "42.png", and a null extension gives just "42".
            filename = getRemoteId() + (ext != null ? "." + ext : "");
            return filename;
        }

        // A url ending in "/photos/cat" with "image/png" gives "cat.png".
        String fileNameFromUrl = Uri.parse(getContentUrl()).getLastPathSegment();
        if (fileNameFromUrl != null && !fileNameFromUrl.isEmpty()) {
            filename = fileNameFromUrl + (ext != null ? "." + ext : "");
            return filename;
        }

        // If all others fail
        // use remote id + mime type extension
        filename = getRemoteId() + (ext != null ? "." + ext : "");
        // Reached when the url has no usable last segment; falls back to the remote id plus the
        // extension.
        return filename;
    }

    /**
     * Returns the content url, or else the body of an image that has a remote id.
     */
    public String getMediaUrl() {
        return getContentUrl() != null ? getContentUrl() : getRemoteImageUrl();
    }

    /**
     * State codes 0, 1 and 2 are tested by isPending, isFailed and isDelivered; other values, such
     * as the 3 set by fromMessage, satisfy none of them.
     */
    public boolean isDelivered() {
        return state == 2;
    }

    public boolean isFailed() {
        return state == 1;
    }

    public boolean isPending() {
        return state == 0;
    }

    public boolean isText() {
        return "text".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isFile() {
        return "file".equals(type);
    }

    public boolean isOfficialGroup() {
        return "official_group".equals(type);
    }

    public boolean isEmail() {
        return "email".equals(type);
    }

    public boolean isTitle() {
        return "title".equals(type);
    }

    public boolean isPhoneCall() {
        return "phone_call".equals(type);
    }

    /**
     * True for the seven types listed in this expression; cards, emails, calls and title messages
     * are excluded.
     */
    public boolean isRichContent() {
        return isText() || isImage() || isVideo() || isAudio() || isLocation() || isFile() || isRoute();
    }

    public boolean isLocation() {
        return "location".equals(type);
    }

    /**
     * True only for a text message whose whole body equals the one fixed string below, with no
     * surrounding spaces.
     */
    public boolean isThumbsUp() {
        return isText() && "\uD83D\uDC4D".equals(body);
    }

    /**
     * Excludes non-text, the thumbs-up body, status style and empty bodies, so an empty or null
     * body is never reported as emoji-only.
     */
    public boolean isEmojiOnly() {
        if (!isText() || isThumbsUp() || isStatus() || body == null || body.isEmpty()) {
            return false;
        }

        // Only plain spaces and newlines are removed; tabs and other whitespace remain and then
        // fail the block checks.
        String ignoreBlank = body.replaceAll(" ", "");
        String newBlock = ignoreBlank.replaceAll("\n", "");
        // Picks the widest check the device supports: ICU blocks from API N on, the extra
        // Character blocks from KitKat on, and only symbol blocks or null blocks before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return containsOnlyEmojiCodePoints(newBlock);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return containsOnlyEmojiBlocks(newBlock);
        } else {
            return containsOnlyEmojiOrSymbolBlocks(newBlock);
        }
    }

    // The checks below go over every char index, so a low surrogate is checked on its own too.
    private boolean containsOnlyEmojiBlocks(String s) {
        for (int pos = 0; pos < s.length(); pos++) {
            // At the index of a low surrogate codePointAt returns that surrogate alone, and it
            // passes because LOW_SURROGATES is one of the accepted blocks in isSymbolBlock.
            Character.UnicodeBlock uniBlock = Character.UnicodeBlock.of(s.codePointAt(pos));
            if (!isEmojiBlock(uniBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks every char index like the other two checks, so each surrogate pair is checked once as
     * a full code point and once as its low half.
     */
    private boolean containsOnlyEmojiCodePoints(String s) {
        for (int pos = 0; pos < s.length(); pos++) {
            if (!isEmojiCodePoint(s.codePointAt(pos))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only before KitKat; it accepts the symbol blocks and code points with no block, but
     * none of the extra blocks that isEmojiBlock adds.
     */
    private boolean containsOnlyEmojiOrSymbolBlocks(String s) {
        for (int pos = 0; pos < s.length(); pos++) {
            Character.UnicodeBlock uniBlock = Character.UnicodeBlock.of(s.codePointAt(pos));
            if (!isEmojiBlockOrNull(uniBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses android.icu classes, available from API N, which isEmojiOnly only calls at that level;
     * besides the Character blocks it accepts two ICU pictograph blocks.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public boolean isEmojiCodePoint(int codePoint) {
        UCharacter.UnicodeBlock uniBlockIcu = UCharacter.UnicodeBlock.of(codePoint);
        Character.UnicodeBlock uniBlock = Character.UnicodeBlock.of(codePoint);
        return isEmojiBlock(uniBlock)
                || uniBlockIcu == UCharacter.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS
                || uniBlockIcu == UCharacter.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS;
    }

    /**
     * Accepts all symbol blocks plus the emoji, transport, enclosed, playing card and mahjong
     * blocks of Character.UnicodeBlock; the annotation matches the KitKat branch that calls it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isEmojiBlock(Character.UnicodeBlock uniBlock) {
        return isSymbolBlock(uniBlock)
                || uniBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS
                || uniBlock == Character.UnicodeBlock.TRANSPORT_AND_MAP_SYMBOLS
                || uniBlock == Character.UnicodeBlock.ENCLOSED_ALPHANUMERIC_SUPPLEMENT
                || uniBlock == Character.UnicodeBlock.ENCLOSED_IDEOGRAPHIC_SUPPLEMENT
                || uniBlock == Character.UnicodeBlock.EMOTICONS
                || uniBlock == Character.UnicodeBlock.PLAYING_CARDS
                || uniBlock == Character.UnicodeBlock.MAHJONG_TILES;
    }

    /**
     * Shared base list for every API level; besides symbol and arrow blocks it includes general
     * punctuation, variation selectors and low surrogates, so these chars never make a body fail.
     */
    private boolean isSymbolBlock(Character.UnicodeBlock uniBlock) {
        return uniBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS
                || uniBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_ARROWS
                || uniBlock == Character.UnicodeBlock.MISCELLANEOUS_TECHNICAL
                || uniBlock == Character.UnicodeBlock.ARROWS
                || uniBlock == Character.UnicodeBlock.SUPPLEMENTAL_ARROWS_A
                || uniBlock == Character.UnicodeBlock.SUPPLEMENTAL_ARROWS_B
                || uniBlock == Character.UnicodeBlock.GEOMETRIC_SHAPES
                || uniBlock == Character.UnicodeBlock.LOW_SURROGATES
                || uniBlock == Character.UnicodeBlock.DINGBATS
                || uniBlock == Character.UnicodeBlock.VARIATION_SELECTORS
                || uniBlock == Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS
                || uniBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || uniBlock == Character.UnicodeBlock.LETTERLIKE_SYMBOLS
                || uniBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || uniBlock == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS;
    }

    /**
     * An unassigned code point has no block, so Character.UnicodeBlock.of returns null for it and
     * this check then accepts it.
     */
    private boolean isEmojiBlockOrNull(Character.UnicodeBlock uniBlock) {
        // A code point without a known block counts as a match.
        return uniBlock == null || isSymbolBlock(uniBlock);
    }

    public boolean isVoipCallMissed() {
        return "voip_call_missed".equals(type);
    }

    public boolean isNewMessages() {
        return "new_messages".equals(type);
    }

    public boolean isCard() {
        return "card".equals(type);
    }

    /**
     * Matches the marker content type that the FromUrl factories set, not a real mime type.
     */
    public boolean isRemoteContent() {
        return "remoteContent".equals(contentType);
    }

    /**
     * Exact string comparison, so a differently cased mime type does not count as a gif.
     */
    public boolean isGif() {
        return "image/gif".equals(contentType);
    }

    public boolean isRoute() {
        return "route".equals(type);
    }

    public boolean isContent() {
        return "content".equals(style);
    }

    public boolean isExpired() {
        return "expired".equals(type);
    }

    /**
     * Both conditions are needed: a message with a deletion time but a remaining body, as
     * copyEdited can produce, is not deleted.
     */
    public boolean isDeleted() {
        return this.deletedAt != 0 && this.body == null;
    }

    /**
     * Requires loaded account data; an own, non-deleted plain text that is not the thumbs-up body
     * and not a status is editable within the edit period.
     */
    public boolean isEditableText() {
        ConversationStore store = AccountManager.getInstance().requireAccountData();
        // The period check uses whole seconds the same way as isRecentOwn.
        return "text".equals(type) && !isThumbsUp() && !isStatus() && contactId == store.getOwnContactId() && deletedAt == 0 &&
                (System.currentTimeMillis() - timestamp) / 1000 <= store.getMaxMessageEditPeriod();
    }

    public String getTemplateId() {
        return templateInfo == null ? null : templateInfo.getId();
    }

    /**
     * Null when there is no template or the template has no header.
     */
    public String getTemplateHeaderImageUrl() {
        return (templateInfo != null && templateInfo.getHeader() != null) ? templateInfo.getHeader().getImageUrl() : null;
    }

    /**
     * Returns the url to display for an image, video or content message.
     *
     * @return an image url with the size filled in, a local path, or null
     */
    public String getDisplayUrl() {
        // Fails for any message that is not an image, a video or of content style, before any url
        // is chosen.
        Preconditions.checkArgument(isImage() || isVideo() || isContent());
        final String url;
        // Gifs always use the body through getLocalImagePath, whether sent or not, and skip the
        // resize path.
        if (isGif()) {
            url = getLocalImagePath();
        } else if (isVideo() && !hasRemoteId()) {
            url = getContentThumbnailUrl();
        } else {
            ImageService imageService = AccountManager.getInstance().getPhotoManager();
            String resizeUrl = getResizeUrl();
            // With a resize template the photo service fills in the size: videos get half the view
            // width and 540, everything else the full width and 1080.
            if (resizeUrl != null) {
                if (isVideo()) {
                    url = imageService.expandResizeTemplate(resizeUrl,
                            imageService.getViewWidth() / 2,
                            540);
                } else {
                    url = imageService.expandResizeTemplate(resizeUrl, imageService.getViewWidth(), 1080);
                }
            } else if (isImage() && !hasRemoteId()) {
                // For an unsent image without a resize url, the body is used unless it starts with
                // "http", otherwise the content url.
                url = getLocalVideoPath() != null ? getLocalVideoPath() : getContentUrl();
            } else {
                // A sent image or any other content message without a resize url has no display
                // url.
                url = null;
            }
        }
        return url;
    }

    /**
     * Returns the body of an image message, or null.
     */
    public String getLocalImagePath() {
        return isImage() ? body : null;
    }

    /**
     * Only sent images return their body here; getMediaUrl falls back to this when there is no
     * content url.
     */
    public String getRemoteImageUrl() {
        return isImage() && hasRemoteId() ? body : null;
    }

    /**
     * Returns the body only for audio without a remote id whose body does not start with "http";
     * the body must be non-null for audio messages.
     */
    public String getRemoteAudioUrl() {
        return isAudio() && !hasRemoteId() && !body.startsWith("http") ? body : null;
    }

    /**
     * Calls equals on type, so type must be non-null here.
     */
    public boolean isAttachmentType() {
        return type.equals("image") || type.equals("video") || type.equals("file");
    }

    /**
     * Returns the body for unsent images and videos unless it starts with "http"; getDisplayUrl
     * uses it for unsent images.
     */
    public String getLocalVideoPath() {
        return (isImage() || isVideo()) && !hasRemoteId() && !body.startsWith("http") ? body : null;
    }

    /**
     * Returns the body of an unsent file message, which createFileFromSource sets to the local uri
     * string.
     */
    public String getLocalFilePath() {
        return isFile() && !hasRemoteId() ? body : null;
    }

    /**
     * Collects each reply's text in order; null or empty replies give null, which writeToParcel
     * writes as a null list.
     */
    public ArrayList<String> getQuickReplyTextList() {
        if (quickReplies == null || quickReplies.size() == 0) {
            return null;
        }
        ArrayList<String> quickReplyTextList = new ArrayList<>();
        for (QuickReply reply : quickReplies) {
            quickReplyTextList.add(reply.getText());
        }
        return quickReplyTextList;
    }

    /**
     * Cuts out the text between "links/" and "/preview": "x/links/abc/preview" gives "abc".
     */
    private static String extractLinkId(String contentUrl)
    {
        int linkStart = contentUrl.indexOf("links/");
        int linkEnd = contentUrl.indexOf("/preview");
        // The 6 skips the length of "links/"; when either marker is missing, or "/preview" comes
        // before "links/", the whole url is returned.
        return (linkStart != -1 && linkEnd != -1 && linkEnd >= linkStart) ? contentUrl.substring(linkStart + 6, linkEnd) : contentUrl;
    }
}
