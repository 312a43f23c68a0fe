/*
 * Holds one bulletin as an immutable-by-construction value that the UI can check, compare and pass
 * between Android components. Instances come from three routes: fromBulletin maps an API Bulletin
 * through the nested Builder, toBuilder copies an instance back into a Builder for edits, and the
 * Parcel constructor restores what writeToParcel wrote, with toBase64 and fromBase64 wrapping that
 * parcel form in a string. Most attachment queries read only the first entry of the attachment
 * list. The content and preview URL helpers reach the shared AccountManager singleton for the base
 * URL and image resizing.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import app.core.AccountManager;
import app.core.util.StringUtils;

import com.prividor.android.R;
import com.prividor.android.api.Attachments;
import com.prividor.android.api.Bulletin;
import com.prividor.android.api.BulletinCta;
import com.prividor.android.api.SearchHighlights;
import com.prividor.android.api.Sender;
import com.prividor.android.api.Talker;
import com.prividor.android.bulletins.DisplayableSender;
import com.prividor.android.photos.ImageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Built only through Builder or a Parcel; the mutable fields below have no setters, so after
 * construction they change only through toBuilder and build.
 */
public final class BulletinInfo implements Parcelable {

  private final String title;
  private final long localId;
  private final long remoteId;
  private final long senderTalkerId;
  private final String body;
  private final String senderName;
  private final String senderAvatarUrl;
  private final String style;
  private final String type;
  private final String ctaDisplayText;
  private final String ctaUrl;
  /**
   * Boxed so that null can mean no expiry, which isUnexpired treats as never expiring and
   * writeToParcel keeps through writeValue.
   */
  private final Long expiresAt;
  private final long timestamp;
  private final int state;
  private final String subtitle;
  private final Contact creator;
  /**
   * Carried through Builder and toBuilder but not written to a Parcel, so an instance restored
   * from a Parcel or Base64 always has hidden false.
   */
  private boolean hidden = false;
  /**
   * The first element drives every attachment query; getFirstAttachment and the methods built on
   * it require a non-null, non-empty list.
   */
  private List<Attachments2> attachments;
  private String status;
  private boolean truncated;
  private long viewedAt;
  private String detailId;
  private SearchHighlights searchHighlights;
  private ArrayList<DisplayableSender> items;

  /**
   * Copies Builder fields without checks, so nulls, empty strings and an empty attachment list
   * pass through as given.
   */
  private BulletinInfo(Builder builder) {
    localId = builder.localId;
    remoteId = builder.remoteId;
    title = builder.title;
    senderTalkerId = builder.senderTalkerId;
    senderName = builder.senderName;
    senderAvatarUrl = builder.senderAvatarUrl;
    body = builder.body;
    ctaDisplayText = builder.ctaDisplayText;
    ctaUrl = builder.ctaUrl;
    timestamp = builder.timestamp;
    expiresAt = builder.expiresAt;
    style = builder.style;
    type = builder.type;
    state = builder.state;
    items = builder.items;
    subtitle = builder.subtitle;
    creator = builder.creator;
    hidden = builder.hidden;
    attachments = builder.attachments;
    status = builder.status;
    truncated = builder.truncated;
    detailId = builder.detailId;
    viewedAt = builder.viewedAt;
    searchHighlights = builder.searchHighlights;
  }

  /**
   * Precondition: attachments is non-null and non-empty, otherwise the list access throws.
   */
  private Attachments2 getFirstAttachment() {
    return attachments.get(0);
  }

  /**
   * Returns the local calendar day 14 days from now at 23:59. Seconds and milliseconds keep the
   * current values because set(year, month, date, hour, minute) does not touch them.
   */
  public static Calendar defaultExpiry() {
    Calendar defaultExpiry = Calendar.getInstance();
    // 14 * 24 * 3600 = 1,209,600 stays an int, and multiplying by 1000L moves the product into
    // long, giving 1,209,600,000 ms without int overflow.
    defaultExpiry.setTimeInMillis(System.currentTimeMillis() + (14 * 24 * 3600 * 1000L));
    defaultExpiry.set(defaultExpiry.get(Calendar.YEAR), defaultExpiry.get(Calendar.MONTH),
        defaultExpiry.get(Calendar.DATE), 23, 59);
    return defaultExpiry;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Requires bulletin.getSender() to be non-null, since the sender helpers below dereference it.
   */
  public static BulletinInfo fromBulletin(Bulletin bulletin) {
    Builder builder = new Builder();
    builder.setRemoteId(bulletin.getId());
    builder.setTitle(bulletin.getTitle());
    // A sender without a talker yields null here, which the Builder stores as 0.
    builder.setSenderTalkerId(senderTalkerIdOf(bulletin));
    builder.setSenderName(senderNameOf(bulletin));
    builder.setSenderAvatarUrl(avatarUrlOf(bulletin));
    // The subtitle holds the sender kind, "talker" or "organization", and isDisplayable uses it as
    // the gate for text-only bulletins.
    builder.setSubtitle(senderTypeOf(bulletin));
    builder.setBody(bulletin.getBody());
    builder.setCtaDisplayText(ctaDisplayTextOf(bulletin));
    builder.setCtaUrl(ctaUrlOf(bulletin));
    builder.setTimestamp(timestampOf(bulletin));
    builder.setExpiresAt(expiresAtOf(bulletin));
    if (bulletin.getCreator() != null) {
      // Left unset when the API has no creator, so creator stays null.
      builder.setCreator(
          Contact.builderFrom(bulletin.getCreator())
              .build());
    }
    // Converts the API attachment list, so after this call attachments is never null, only
    // possibly empty.
    builder.setAttachments(bulletin.getAttachments());
    builder.setStatus(bulletin.getStatus());
    builder.setType(bulletin.getType());
    builder.setTruncated(bulletin.getTruncated());
    builder.setDetailId(bulletin.getDetailId());
    builder.setViewedAt(viewedAtOf(bulletin));
    builder.setSearchHighlights(bulletin.getSearchHighlights());
    return builder.build();
  }

  private static String ctaDisplayTextOf(Bulletin bulletin) {
    BulletinCta cta = bulletin.getCta();
    return (cta == null) ? null : cta.getDisplayText();
  }

  private static String ctaUrlOf(Bulletin bulletin) {
    BulletinCta cta = bulletin.getCta();
    return (cta == null) ? null : cta.getUrl();
  }

  /**
   * Null expiry in the API maps to a null Long, unlike timestamp and viewedAt, which map null to
   * 0.
   */
  private static Long expiresAtOf(Bulletin bulletin) {
    return (bulletin.getExpiresAt() == null) ? null : bulletin.getExpiresAt().getMillis();
  }

  /**
   * A talker's avatar takes precedence over the sender's own avatar.
   */
  private static String avatarUrlOf(Bulletin bulletin) {
    Sender sender = bulletin.getSender();
    Talker talker = sender.getTalker();
    return talker != null ? talker.getAvatarUrl() : sender.getAvatarUrl();
  }

  private static String senderNameOf(Bulletin bulletin) {
    Sender sender = bulletin.getSender();
    Talker talker = sender.getTalker();
    // Example: a talker with first name "Ann" and last name "Lee" gives "Ann Lee". Without a
    // talker, the sender's plain name is used.
    return talker != null ? (talker.getFirstName() + " " + talker.getLastName()) : sender.getName();
  }

  private static Long senderTalkerIdOf(Bulletin bulletin) {
    Talker talker = bulletin.getSender().getTalker();
    return (talker == null) ? null : talker.getId();
  }

  private static String senderTypeOf(Bulletin bulletin) {
    Talker talker = bulletin.getSender().getTalker();
    return (talker == null) ? "organization" : "talker";
  }

  private static long timestampOf(Bulletin bulletin) {
    return bulletin.getTimestamp() == null ? 0 : bulletin.getTimestamp().getMillis();
  }

  private static long viewedAtOf(Bulletin bulletin) {
    return bulletin.getViewedAt() == null ? 0 : bulletin.getViewedAt().getMillis();
  }

  /**
   * Precondition: at least one attachment. Returns null when the first attachment has no content
   * hash.
   */
  public String getContentUrl() {
    if (StringUtils.isEmpty(getFirstAttachment().getContentMd5())) {
      return null;
    }
    // Example: base URL B, hash h and a video attachment give B/content/h-thumbnail-{size}. For
    // other types the "-thumbnail" part is omitted.
    String imgUrl =
        (AccountManager.getInstance().getContext().getString(R.string.base_url)
            + "/content/"
            + getFirstAttachment().getContentMd5()
            + (isVideo() ? "-thumbnail" : "")
            + "-{size}");
    ImageService imageService = AccountManager.getInstance().getPhotoManager();
    // The resize template is filled with the current view width and 1080, values that ImageService
    // interprets.
    return imageService.expandResizeTemplate(imgUrl, imageService.getViewWidth(), 1080);
  }

  public String getVideoId() {
    // Checks the list before calling isVideo, so an empty list returns null instead of throwing.
    if (null != attachments && !attachments.isEmpty() && isVideo()) {
      return getFirstAttachment().getContentMd5();
    } else {
      return null;
    }
  }

  /**
   * Boxes the primitive field, so the result is never null; 0 means the API had no viewed time.
   */
  public Long getViewedAt() {
    return viewedAt;
  }

  /**
   * Size check comes before the type checks, because those checks read the first attachment.
   */
  public boolean isPreviewable() {
    return null != attachments
        && attachments.size() > 0
        && (isDocument() || isVideo() || isImage());
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isDocument() {
    return getFirstAttachment().getContentType().startsWith("application/") ||
        getFirstAttachment().getContentType().startsWith("text/");
  }

  public boolean isGif() {
    return "image/gif".equals(getMimeType());
  }

  public boolean isImage() {
    return getFirstAttachment().getContentType().startsWith("image/");
  }

  public boolean isTruncated() {
    return truncated;
  }

  /**
   * Precondition: type is non-null. Comparison ignores case, so "INFO" also counts as info.
   */
  public boolean isNotInfo() {
    return !type.equalsIgnoreCase("info");
  }

  /**
   * && binds tighter than ||. A bulletin passes if it has a subtitle and a body of 1..300 chars,
   * or if it is previewable with a title of at most 30 chars and either no CTA text or CTA text of
   * at most 30 chars plus a CTA URL. Example: no subtitle, image attachment, title of 25 chars,
   * CTA "Open" with a URL gives true.
   */
  public boolean isDisplayable() {
    return (!StringUtils.isEmpty(subtitle) && !StringUtils.isEmpty(body) && body.length() <= 300
        || isPreviewable()
        && (StringUtils.isEmpty(title) || title.length() <= 30)
        && (StringUtils.isEmpty(ctaDisplayText) || ctaDisplayText.length() <= 30 &&
        !StringUtils.isEmpty(ctaUrl)));
  }

  /**
   * Items only count when the bulletin itself is displayable.
   */
  public boolean hasItems() {
    return isDisplayable() && (items != null) && (!items.isEmpty());
  }

  public boolean isVideo() {
    return getFirstAttachment().getContentType().startsWith("video/");
  }

  /**
   * Conversion
   */

  public String toBase64() {
    // Serialises through writeToParcel, so fields that method skips (hidden, searchHighlights) are
    // absent from the string.
    Parcel p = Parcel.obtain();
    this.writeToParcel(p, 0);
    String encoded = Base64.encodeToString(p.marshall(), Base64.DEFAULT);
    p.recycle();
    return encoded;
  }

  /**
   * Reuses the attachment list and the items list by reference through setAttachmentItems and
   * setItems, so the copy and the original share those lists.
   */
  public Builder toBuilder() {
    Builder builder = BulletinInfo.newBuilder();
    builder.setLocalId(localId);
    builder.setRemoteId(remoteId);
    builder.setStyle(style);
    builder.setType(type);
    builder.setTitle(title);
    builder.setSenderTalkerId(senderTalkerId);
    builder.setSenderName(senderName);
    builder.setSenderAvatarUrl(senderAvatarUrl);
    builder.setBody(body);
    builder.setCtaDisplayText(ctaDisplayText);
    builder.setCtaUrl(ctaUrl);
    builder.setExpiresAt(expiresAt);
    builder.setTimestamp(timestamp);
    builder.setState(state);
    builder.setItems(items);
    builder.setSubtitle(subtitle);
    builder.setAttachmentItems(attachments);
    builder.setCreator(creator);
    builder.setHidden(hidden);
    builder.setStatus(status);
    builder.setTruncated(truncated);
    builder.setDetailId(detailId);
    builder.setViewedAt(viewedAt);
    builder.setSearchHighlights(searchHighlights);
    return builder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BulletinInfo that = (BulletinInfo) o;

    // Null and equal Longs are handled explicitly, so two bulletins without expiry compare equal
    // here.
    if (expiresAt != null ? !expiresAt.equals(that.expiresAt) : that.expiresAt != null) {
      return false;
    }
    if (localId != that.localId) {
      return false;
    }
    if (remoteId != that.remoteId) {
      return false;
    }
    if (state != that.state) {
      return false;
    }
    if (timestamp != that.timestamp) {
      return false;
    }
    if (senderTalkerId != that.senderTalkerId) {
      return false;
    }
    // String fields treat null and "" as equal. This stays consistent with hashCode because
    // "".hashCode() is 0, the same value hashCode uses for null.
    if (StringUtils.isEmpty(body) ? !StringUtils.isEmpty(that.body) : !body.equals(that.body)) {
      return false;
    }
    if (StringUtils.isEmpty(title) ? !StringUtils.isEmpty(that.title) : !title.equals(that.title)) {
      return false;
    }
    if (StringUtils.isEmpty(style) ? !StringUtils.isEmpty(that.style) : !style.equals(that.style)) {
      return false;
    }
    if (StringUtils.isEmpty(type) ? !StringUtils.isEmpty(that.type) : !type.equals(that.type)) {
      return false;
    }
    if (StringUtils.isEmpty(subtitle) ? !StringUtils.isEmpty(that.subtitle) : !subtitle.equals(that.subtitle)) {
      return false;
    }
    if (StringUtils.isEmpty(senderName) ? !StringUtils.isEmpty(that.senderName) : !senderName.equals(that.senderName)) {
      return false;
    }
    if (StringUtils.isEmpty(senderAvatarUrl) ? !StringUtils.isEmpty(that.senderAvatarUrl) : !senderAvatarUrl.equals(that.senderAvatarUrl)) {
      return false;
    }
    if (StringUtils.isEmpty(ctaDisplayText) ? !StringUtils.isEmpty(that.ctaDisplayText) : !ctaDisplayText.equals(that.ctaDisplayText)) {
      return false;
    }
    if (StringUtils.isEmpty(ctaUrl) ? !StringUtils.isEmpty(that.ctaUrl) : !ctaUrl.equals(that.ctaUrl)) {
      return false;
    }
    if (creator != null ? !creator.equals(that.creator) : that.creator != null) {
      return false;
    }
    // Attachments count toward equality but not toward hashCode. hidden, truncated, detailId,
    // viewedAt, items and searchHighlights are ignored by both.
    if (!hasSameAttachments(that.attachments)) {
      return false;
    }
    return StringUtils.isEmpty(status) ? StringUtils.isEmpty(that.status) : status.equals(that.status);
  }

  @Override
  public int hashCode() {
    // Folds each long into an int by xoring its high and low halves, then combines the fields with
    // the usual multiply-by-31 chain.
    int result = (int) (localId ^ (localId >>> 32));
    result = 31 * result + (int) (remoteId ^ (remoteId >>> 32));
    result = 31 * result + (style != null ? style.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (int) (senderTalkerId ^ (senderTalkerId >>> 32));
    result = 31 * result + (senderName != null ? senderName.hashCode() : 0);
    result = 31 * result + (senderAvatarUrl != null ? senderAvatarUrl.hashCode() : 0);
    result = 31 * result + (body != null ? body.hashCode() : 0);
    result = 31 * result + (ctaDisplayText != null ? ctaDisplayText.hashCode() : 0);
    result = 31 * result + (ctaUrl != null ? ctaUrl.hashCode() : 0);
    result = 31 * result + (expiresAt != null ? expiresAt.hashCode() : 0);
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
    result = 31 * result + state;
    result = 31 * result + (creator != null ? creator.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    return result;
  }

  public String getCtaUrl() {
    return ctaUrl;
  }

  /**
   * Accessors
   */

  public String getDetailId() {
    return detailId;
  }

  public Long getExpiresAt() {
    return expiresAt;
  }

  public String getAttachmentName() {
    return getFirstAttachment().getName();
  }

  public ArrayList<DisplayableSender> getItems() {
    return items;
  }

  public long getRemoteId() {
    return remoteId;
  }

  public SearchHighlights getSearchHighlights() {
    return searchHighlights;
  }

  public String getSenderAvatarUrl() {
    return senderAvatarUrl;
  }

  public String getSenderName() {
    return senderName;
  }

  public long getSenderTalkerId() {
    return senderTalkerId;
  }

  @Override public String toString() {
    return "BulletinInfo{" +
        "_id=" + localId +
        ", _remoteId=" + remoteId +
        ", _style='" + style + '\'' +
        ", _type='" + type + '\'' +
        ", _title='" + title + '\'' +
        ", _senderTalkerId='" + senderTalkerId + '\'' +
        ", _senderName='" + senderName + '\'' +
        ", _senderAvatarUrl='" + senderAvatarUrl + '\'' +
        ", _body='" + body + '\'' +
        ", _ctaDisplayText='" + ctaDisplayText + '\'' +
        ", _ctaUrl='" + ctaUrl + '\'' +
        ", _expiresAt=" + expiresAt +
        ", _timestamp=" + timestamp +
        ", _state=" + state +
        ", _creator=" + creator +
        ", _status=" + status +
        ", _truncated=" + truncated +
        ", _detailId=" + detailId +
        ", _viewedAt=" + viewedAt +
        '}';
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Returns null when the first attachment has no content URL. Precondition: at least one
   * attachment.
   */
  public String getPreviewUrl() {
    if (getAttachmentUrl() == null) {
      return null;
    }

    // GIFs return the raw content URL, with no resize template.
    if (isGif()) {
      return getAttachmentUrl();
    }

    // Videos and documents use the attachment's own thumbnail URL. Everything else is treated as a
    // resizable image, with "-{size}" appended before expansion.
    if (isVideo() || isDocument()) {
      return getThumbnailUrl();
    } else {
      ImageService imageService = AccountManager.getInstance().getPhotoManager();
      return imageService.expandResizeTemplate((getAttachmentUrl() + "-{size}"), imageService.getViewWidth(),
          1080);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order must match the Parcel constructor field for field. Adding or reordering a
   * field in only one of them shifts every later read.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(localId);
    dest.writeLong(remoteId);
    dest.writeString(title);
    dest.writeLong(senderTalkerId);
    dest.writeString(senderName);
    dest.writeString(senderAvatarUrl);
    dest.writeString(body);
    dest.writeString(ctaDisplayText);
    dest.writeString(ctaUrl);
    dest.writeLong(timestamp);
    // writeValue records a type tag, so a null expiry survives the round trip as null.
    dest.writeValue(expiresAt);
    dest.writeString(style);
    dest.writeString(type);
    dest.writeInt(state);
    dest.writeString(subtitle);
    dest.writeList(items);
    dest.writeParcelable(creator, 0);
    dest.writeList(attachments);
    dest.writeString(status);
    dest.writeByte(truncated ? (byte) 1 : 0);
    dest.writeString(detailId);
    dest.writeLong(viewedAt);
  }

  public String getThumbnailUrl() {
    return getFirstAttachment().getThumbnailUrl();
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. hidden and searchHighlights keep
   * their defaults, false and null.
   */
  protected BulletinInfo(Parcel in) {
    localId = in.readLong();
    remoteId = in.readLong();
    title = in.readString();
    senderTalkerId = in.readLong();
    senderName = in.readString();
    senderAvatarUrl = in.readString();
    body = in.readString();
    ctaDisplayText = in.readString();
    ctaUrl = in.readString();
    timestamp = in.readLong();
    // The class loader argument lets readValue rebuild the boxed Long, or null.
    expiresAt = (Long) in.readValue(Long.class.getClassLoader());
    style = in.readString();
    type = in.readString();
    state = in.readInt();
    subtitle = in.readString();
    items = new ArrayList<>();
    // List elements come back through the DisplayableSender class loader, and the same pattern
    // restores Contact and Attachments2 below.
    items = in.readArrayList(DisplayableSender.class.getClassLoader());
    creator = in.readParcelable(Contact.class.getClassLoader());
    attachments = in.readArrayList(Attachments2.class.getClassLoader());
    status = in.readString();
    truncated = in.readByte() != 0;
    detailId = in.readString();
    viewedAt = in.readLong();
  }

  public static final Creator<BulletinInfo> CREATOR = new Creator<BulletinInfo>() {
    @Override
    public BulletinInfo createFromParcel(Parcel in) {
      return new BulletinInfo(in);
    }

    @Override
    public BulletinInfo[] newArray(int size) {
      return new BulletinInfo[size];
    }
  };

  /**
   * Reverses toBase64. The input must come from toBase64 built from the same field layout,
   * otherwise the reads fall out of step.
   */
  public static BulletinInfo fromBase64(String base64) {
    Parcel p = Parcel.obtain();
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    p.unmarshall(bytes, 0, bytes.length);
    // unmarshall leaves the position at the end of the data, so it must be rewound before the
    // constructor reads.
    p.setDataPosition(0);
    BulletinInfo info = fromParcel(p);
    p.recycle();
    return info;
  }

  public static BulletinInfo fromParcel(Parcel p) {
    return new BulletinInfo(p);
  }

  public String getAttachmentUrl() {
    return getFirstAttachment().getContentUrl();
  }

  public String getCtaDisplayText() {
    return ctaDisplayText;
  }

  public Contact getCreator() {
    return creator;
  }

  public String getBody() {
    return body;
  }

  /**
   * Called only when both lists are non-empty. Requires this bulletin to be previewable, the other
   * attachment to be of a supported type and the content types to match ignoring case. Documents
   * then compare file slugs, and images and videos compare content hashes.
   */
  private boolean matchesAttachment(Attachments2 other) {
    if (!isPreviewable()) {
      return false;
    } else if (!isSupportedAttachment(other)) {
      return false;
    } else if (!getFirstAttachment().getContentType().equalsIgnoreCase(other.getContentType())) {
      return false;
    } else if (isDocument()) {
      if (!getFirstAttachment().getFileSlug().equalsIgnoreCase(other.getFileSlug())) {
        return false;
      }
    } else if (!getFirstAttachment().getContentMd5().equalsIgnoreCase(other.getContentMd5())) {
      return false;
    }
    return true;
  }

  public String getMimeType() {
    return getFirstAttachment().getContentType();
  }

  public List<Attachments2> getAttachments() {
    return attachments;
  }

  /**
   * Compared against the wall clock on each call, so the same instance can flip to expired over
   * time.
   */
  public boolean isUnexpired() {
    return expiresAt == null || expiresAt > System.currentTimeMillis();
  }

  private boolean isSupportedAttachment(final Attachments2 attachments) {
    return attachments.getContentType().startsWith("image/")
        || attachments.getContentType().startsWith("video/")
        || attachments.getContentType().startsWith("application/")
        || attachments.getContentType().startsWith("text/");
  }

  /**
   * Two absent or empty lists match. Exactly one empty list does not. Otherwise only the first
   * attachments are compared, through matchesAttachment.
   */
  private boolean hasSameAttachments(List<Attachments2> otherAttachments) {
    if ((attachments == null
        || attachments.size() == 0)
        && (otherAttachments == null || otherAttachments.size() == 0)) {
      return true;
    } else if (attachments == null || attachments.size() <= 0) {
      return false;
    } else if (otherAttachments != null && otherAttachments.size() != 0) {
      return matchesAttachment(otherAttachments.get(0));
    } else {
      return false;
    }
  }

  /**
   * Every field defaults to the Java zero value until set, and build performs no validation.
   */
  public static final class Builder {

    private long localId;
    private long remoteId;
    private String title;
    private String style;
    private String type;
    private long senderTalkerId;
    private String senderName;
    private String senderAvatarUrl;
    private String body;
    private String ctaDisplayText;
    private String ctaUrl;
    private Long expiresAt;
    private long timestamp;
    private int state;
    private ArrayList<DisplayableSender> items;
    private String subtitle;
    private Contact creator;
    private boolean hidden;
    private List<Attachments2> attachments;
    private String status;
    private boolean truncated;
    private String detailId;
    private long viewedAt;
    SearchHighlights searchHighlights;

    public Builder() {
    }

    public Builder setLocalId(long val) {
      localId = val;
      return this;
    }

    public Builder setRemoteId(long val) {
      remoteId = val;
      return this;
    }

    public Builder setCtaUrl(String val) {
      ctaUrl = val;
      return this;
    }

    public Builder setDetailId(String detailId) {
      this.detailId = detailId;
      return this;
    }

    public Builder setSenderAvatarUrl(String senderAvatarUrl) {
      this.senderAvatarUrl = senderAvatarUrl;
      return this;
    }

    public Builder setSenderName(String senderName) {
      this.senderName = senderName;
      return this;
    }

    public Builder setSubtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder setStatus(String status) {
      this.status = status;
      return this;
    }

    public Builder setStyle(String val) {
      style = val;
      return this;
    }

    public Builder setTitle(String val) {
      title = val;
      return this;
    }

    public Builder setType(String val) {
      type = val;
      return this;
    }

    public Builder setBody(String val) {
      body = val;
      return this;
    }

    /**
     * Accepts a boxed id so that a missing talker maps to 0, which the primitive field and equals
     * then compare like any id.
     */
    public Builder setSenderTalkerId(Long val) {
      senderTalkerId = val == null ? 0L : val;
      return this;
    }

    public Builder setTimestamp(long val) {
      timestamp = val;
      return this;
    }

    public Builder setViewedAt(long val) {
      viewedAt = val;
      return this;
    }

    public Builder setExpiresAt(Long val) {
      expiresAt = val;
      return this;
    }

    public Builder setCtaDisplayText(String val) {
      ctaDisplayText = val;
      return this;
    }

    public Builder setState(int val) {
      state = val;
      return this;
    }

    /**
     * Wraps each API attachment into an Attachments2. A null source list becomes an empty list,
     * never null.
     */
    public Builder setAttachments(List<Attachments> value) {
      List<Attachments2> val = new ArrayList<>();
      if (value != null) {
        for (Attachments source : value) {
          val.add(Attachments2.builderFrom(source).build());
        }
      }
      attachments = val;
      return this;
    }

    public Builder setItems(ArrayList<DisplayableSender> items) {
      this.items = items;
      return this;
    }

    public Builder setCreator(Contact creator) {
      this.creator = creator;
      return this;
    }

    public Builder setHidden(boolean val) {
      hidden = val;
      return this;
    }

    /**
     * Stores the given list as is, including null, unlike setAttachments.
     */
    public Builder setAttachmentItems(List<Attachments2> attachments) {
      this.attachments = attachments;
      return this;
    }

    public Builder setTruncated(boolean val) {
      truncated = val;
      return this;
    }

    public Builder setSearchHighlights(SearchHighlights val) {
      searchHighlights = val;
      return this;
    }

    /**
     * Each call creates a new BulletinInfo, but instances built from one Builder share its items
     * and attachments lists.
     */
    public BulletinInfo build() {
      return new BulletinInfo(this);
    }
  }
}
