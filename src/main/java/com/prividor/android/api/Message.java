/*
 * Models a chat message exchanged with the API, which Jackson reads and writes through the
 * annotated getters and the setters. Static factories build messages of one type each, putting a
 * content value or summary text in the body, and list helpers find the lowest and highest ids
 * across a list of messages. Several getters derive values: content type falls back to the first
 * attachment, and the HTML body, template actions and template header come from the template.
 * Timestamp setters pass their values through normalizeTimestamp before storing them.
 */
package com.prividor.android.api;

import com.prividor.android.R;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

import app.core.AccountManager;
import app.core.util.Lists;

import org.joda.time.DateTime;

public class Message extends ResponseObject {

  /**
   * Ids are boxed so a value missing from JSON stays null, and the list helpers below skip null
   * ids.
   */
  private Long _id;
  private Long _conversationId;
  private Long _talkerId;
  private String _type;
  private String _style;
  private String _body;
  /**
   * These three are normalized only when set through their setters; the copy constructor copies
   * them as they are.
   */
  private DateTime _timestamp;
  private DateTime _editedAt;
  private DateTime _deletedAt;
  private List<Attachment> _attachments;
  /**
   * Read through getContentType, which falls back to the first attachment while this is null.
   */
  private String _contentType;
  private String _contentName;
  private String _contentUrl;
  private String _contentPreviewUrl;
  private String _contentThumbnailUrl;
  private Long _previousMessageId;
  private String _phoneNumber;
  private Location _location;
  private Email _email;
  private List<Mention> _mentions;
  private String _nonce;
  private SearchHighlights _searchHighlights;
  private List<QuickReply> _quickReplies;
  private Long _parentMessageId;
  private ParentMessage _parentMessage;
  private Route _route;
  private Talker _talker;
  private Template _template;

  public Message() {}

  public Message(String body) {
    _body = body;
  }

  public Message(String body, List<Mention> mentions) {
    _body = body;
    _mentions = mentions;
  }

  /**
   * A parentMessageId of 0 or less means no parent and leaves _parentMessageId null.
   */
  public Message(String body, List<Mention> mentions, String nonce, long parentMessageId) {
    _body = body;
    _mentions = mentions;
    _nonce = nonce;
    if (parentMessageId > 0) {
      setParentMessageId(parentMessageId);
    }
  }

  /**
   * Shallow copy: lists such as attachments and mentions and nested objects such as location and
   * template are shared with the source, so changing them through one message changes the other.
   * _contentType is read from the field, not from getContentType, so the attachment fallback is
   * not copied into it.
   */
  public Message(Message message) {
    _id = message.getId();
    _conversationId = message.getConversationId();
    _talkerId = message.getTalkerId();
    _type = message.getType();
    _style = message.getStyle();
    _body = message.getBody();
    _timestamp = message.getTimestamp();
    _editedAt = message.getEditedAt();
    _deletedAt = message.getDeletedAt();
    _attachments = message.getAttachments();
    _contentType = message._contentType;
    _contentName = message._contentName;
    _contentUrl = message._contentUrl;
    _contentPreviewUrl = message._contentPreviewUrl;
    _contentThumbnailUrl = message._contentThumbnailUrl;
    _previousMessageId = message._previousMessageId;
    _phoneNumber = message._phoneNumber;
    _location = message.getLocation();
    _email = message.getEmail();
    _mentions = message.getMentions();
    _nonce = message.getNonce();
    _searchHighlights = message.getSearchHighlights();
    _quickReplies = message.getQuickReplies();
    _parentMessageId = message.getParentMessageId();
    _parentMessage = message.getParentMessage();
    _route = message.getRoute();
    _talker = message.getTalker();
    _template = message.getTemplate();
  }

  /**
   * Media factories put the given value in the body and set only the type, e.g.
   * createFromImageContentMd5 gives type image with that value as body; no attachment is added.
   */
  public static Message createFromAudioContentMd5(String contentMd5) {
    Message message = new Message();
    message.setBody(contentMd5);
    message.setType("audio");
    return message;
  }

  public static Message createFromFileLinkId(String fileLinkId) {
    Message message = new Message();
    message.setBody(fileLinkId);
    message.setType("file");
    return message;
  }

  public static Message createFromImageContentMd5(String contentMd5) {
    Message message = new Message();
    message.setBody(contentMd5);
    message.setType("image");
    return message;
  }

  /**
   * A location message has no body; the Location object carries the content.
   */
  public static Message createFromLocation(Location location) {
    Message message = new Message();
    message.setType("location");
    message.setLocation(location);
    return message;
  }

  /**
   * The body is a localized summary string, so AccountManager must already hold a context.
   */
  public static Message createFromRoute(Route route) {
    Message message = new Message();
    message.setBody(AccountManager.getInstance().getContext().getString(R.string
                                                                             .conversation_summary_route_sent_primary));
    message.setRoute(route);
    message.setType("route");
    return message;
  }

  public static Message createFromVideoContentMd5(String contentMd5) {
    Message message = new Message();
    message.setBody(contentMd5);
    message.setType("video");
    return message;
  }

  /**
   * Returns 0 for a null or empty list, otherwise the smallest non-null id, e.g. ids 42, null, 17
   * give 17. If every id is null the result stays Long.MAX_VALUE.
   */
  public static long earliestMessageId(List<Message> messages) {
    long earliestId = Long.MAX_VALUE;
    if (messages == null || messages.isEmpty()) {
      return 0L;
    }
    for (Message message : messages) {
      if (message.getId() != null && message.getId() < earliestId) {
        earliestId = message.getId();
      }
    }

    return earliestId;
  }

  /**
   * Returns the smallest previous-message id, but 0 as soon as any message has none or a
   * non-positive one; e.g. previous ids 30, 12, 20 give 12, while 30, null give 0. An empty list
   * gives 0, and unlike the other helpers a null list is not checked.
   */
  public static long earliestPreviousMessageId(List<Message> messages) {
    long earliestPreviousId = 0;
    for (Message message : messages) {
      if (message.getPreviousMessageId() == null || message.getPreviousMessageId() <= 0) {
        return 0;
      }

      if (earliestPreviousId == 0 || message.getPreviousMessageId() < earliestPreviousId) {
        earliestPreviousId = message.getPreviousMessageId();
      }
    }

    return earliestPreviousId;
  }

  /**
   * Returns the largest positive id, or 0 for a null or empty list or when no id is above 0; e.g.
   * ids 5, null, 9 give 9.
   */
  public static long latestMessageId(List<Message> messages) {
    long latestId = 0;
    if (messages == null || messages.isEmpty()) {
      return latestId;
    }
    for (Message message : messages) {
      Long id = message.getId();
      if (id != null && id > latestId) {
        latestId = id;
      }
    }
    return latestId;
  }

  public Message addAttachment(String contentType, String content) {
    Attachment attachment = new Attachment(contentType, content);
    return addAttachment(attachment);
  }

  /**
   * The attachment list is created on first use, so it stays null until an attachment is added or
   * set.
   */
  public Message addAttachment(Attachment attachment) {
    if (_attachments == null) {
      _attachments = Lists.newArrayList();
    }
    _attachments.add(attachment);
    return this;
  }

  @JsonGetter
  public List<Attachment> getAttachments() {
    return _attachments;
  }

  @JsonGetter
  public String getBody() {
    return _body;
  }

  @JsonGetter
  public String getContentName() {
    return _contentName;
  }

  @JsonGetter
  public String getContentPreviewUrl() {
    return _contentPreviewUrl;
  }

  @JsonGetter
  public String getContentThumbnailUrl() {
    return _contentThumbnailUrl;
  }

  /**
   * Prefers the explicit content type; otherwise the first attachment's type, so a message with no
   * _contentType and an attachment of type image/png reports image/png. Null when neither is
   * there.
   */
  @JsonGetter
  public String getContentType() {
    if (_contentType != null) {
      return _contentType;

    } else if (_attachments != null && !_attachments.isEmpty()) {
      return _attachments.get(0).getContentType();

    } else {
      return null;
    }
  }

  @JsonGetter
  public String getContentUrl() {
    return _contentUrl;
  }

  @JsonGetter
  public Long getConversationId() {
    return _conversationId;
  }

  @JsonGetter
  public DateTime getDeletedAt() {
    return _deletedAt;
  }

  @JsonGetter
  public DateTime getEditedAt() {
    return _editedAt;
  }

  @JsonGetter
  public Email getEmail() {
    return _email;
  }

  /**
   * Null when no template is set, otherwise delegated to it; getTemplateActions and
   * getTemplateHeader follow the same rule.
   */
  public String getHtmlBody() {
    return _template == null ? null : _template.getHtmlBody();
  }

  @JsonGetter
  public Long getId() {
    return _id;
  }

  @JsonGetter
  public Location getLocation() {
    return _location;
  }

  @JsonGetter("mentions")
  public List<Mention> getMentions() {
    return _mentions;
  }

  @JsonGetter("nonce")
  public String getNonce() {
    return _nonce;
  }

  @JsonGetter
  public ParentMessage getParentMessage() {
    return _parentMessage;
  }

  @JsonGetter("parent_message_id")
  public Long getParentMessageId() {
    return _parentMessageId;
  }

  @JsonGetter
  public String getPhoneNumber() {
    return _phoneNumber;
  }

  @JsonGetter
  public Long getPreviousMessageId() {
    return _previousMessageId;
  }

  @JsonGetter
  public List<QuickReply> getQuickReplies() {
    return _quickReplies;
  }

  /**
   * Looks only at the first attachment and returns the href of its resize link, or null if there
   * are no attachments or the first attachment, its links or their resize link is missing.
   */
  public String getResizeLink() {
    if (getAttachments() == null || getAttachments().isEmpty()) {
      return null;
    }

    Attachment attachment = getAttachments().get(0);
    if (attachment == null || attachment.getLinks() == null ||
        attachment.getLinks().getResize() == null) {
      return null;
    }

    return attachment.getLinks().getResize().getHref();
  }

  @JsonGetter("route")
  public Route getRoute() {
    return _route;
  }

  @JsonGetter("search_highlights")
  public SearchHighlights getSearchHighlights() {
    return _searchHighlights;
  }

  @JsonGetter
  public String getStyle() {
    return _style;
  }

  @JsonGetter("talker")
  public Talker getTalker() {
    return _talker;
  }

  @JsonGetter
  public Long getTalkerId() {
    return _talkerId;
  }

  @JsonGetter
  public Template getTemplate() {
    return _template;
  }

  public String getTemplateActions() {
    return _template == null ? null : _template.getActionsAsString();
  }

  public String getTemplateHeader() {
    return _template == null ? null : _template.getHeaderAsString();
  }

  @JsonGetter
  public DateTime getTimestamp() {
    return _timestamp;
  }

  @JsonGetter
  public String getType() {
    return _type;
  }

  public void setAttachments(List<Attachment> attachments) {
    this._attachments = attachments;
  }

  public void setBody(String body) {
    this._body = body;
  }

  public void setContentName(String contentName) {
    this._contentName = contentName;
  }

  public void setContentPreviewUrl(String contentPreviewUrl) {
    this._contentPreviewUrl = contentPreviewUrl;
  }

  public void setContentThumbnailUrl(String contentThumbnailUrl) {
    this._contentThumbnailUrl = contentThumbnailUrl;
  }

  public void setContentType(String contentType) {
    this._contentType = contentType;
  }

  public void setContentUrl(String contentUrl) {
    this._contentUrl = contentUrl;
  }

  public void setConversationId(Long conversationId) {
    this._conversationId = conversationId;
  }

  public void setDeletedAt(DateTime deletedAt) {
    // The stored value is whatever normalizeTimestamp returns, so it may differ from the argument;
    // setEditedAt and setTimestamp take the same path.
    DateTime normalizeTimestamp = normalizeTimestamp(deletedAt);
    this._deletedAt = normalizeTimestamp;
  }

  public void setEditedAt(DateTime editedAt) {
    DateTime normalizeTimestamp = normalizeTimestamp(editedAt);
    this._editedAt = normalizeTimestamp;
  }

  public void setEmail(Email email) {
    this._email = email;
  }

  public void setId(Long id) {
    this._id = id;
  }

  public void setLocation(Location location) {
    this._location = location;
  }

  public void setMentions(List<Mention> mentions) {
    this._mentions = mentions;
  }

  public void setNonce(String nonce) {
    this._nonce = nonce;
  }

  public void setParentMessage(ParentMessage parentMessage) {
    this._parentMessage = parentMessage;
  }

  public void setParentMessageId(Long parentMessageId) {
    this._parentMessageId = parentMessageId;
  }

  public void setPhoneNumber(String phoneNumber) {
    this._phoneNumber = phoneNumber;
  }

  public void setPreviousMessageId(Long previousMessageId) {
    this._previousMessageId = previousMessageId;
  }

  public void setQuickReplies(List<QuickReply> quickReplies) {
    this._quickReplies = quickReplies;
  }

  public void setRoute(Route route) {
    this._route = route;
  }

  public void setSearchHighlights(SearchHighlights searchHighlights) {
    this._searchHighlights = searchHighlights;
  }

  public void setStyle(String style) {
    this._style = style;
  }

  public void setTalker(Talker talker) {
    this._talker = talker;
  }

  public void setTalkerId(Long talkerId) {
    this._talkerId = talkerId;
  }

  public void setTemplate(Template template) {
    this._template = template;
  }

  public void setTimestamp(DateTime timestamp) {
    DateTime normalizeTimestamp = normalizeTimestamp(timestamp);
    this._timestamp = normalizeTimestamp;
  }

  public void setType(String type) {
    this._type = type;
  }

  /**
   * The two-argument constructor fills content type and content, as addAttachment uses; the
   * three-argument one fills id, type and links instead.
   */
  public static class Attachment {

    private String _contentType;
    private String _content;
    private Long _id;
    private Links _links;

    public Attachment() {}

    public Attachment(long id, String contentType, Links links) {
      _id = id;
      _contentType = contentType;
      _links = links;
    }

    public Attachment(String contentType, String content) {
      _contentType = contentType;
      _content = content;
    }

    @JsonGetter
    public String getContent() {
      return _content;
    }

    @JsonGetter
    public String getContentType() {
      return _contentType;
    }

    @JsonGetter
    public Long getId() {
      return _id;
    }

    /**
     * Named _links in JSON, underscore included.
     */
    @JsonGetter("_links")
    public Links getLinks() {
      return _links;
    }

    public void setContent(String content) {
      this._content = content;
    }

    public void setContentType(String contentType) {
      this._contentType = contentType;
    }

    public void setId(Long id) {
      this._id = id;
    }

    public void setLinks(Links _links) {
      this._links = _links;
    }
  }

  /**
   * Wraps a single href string.
   */
  public static class Link {

    private String _href;

    public Link() {}

    public Link(String href) {
      _href = href;
    }

    @JsonGetter
    public String getHref() {
      return _href;
    }

    public void setHref(String href) {
      this._href = href;
    }
  }

  /**
   * Groups the source link and the resize link that getResizeLink reads.
   */
  public static class Links {

    private Link _src;
    private Link _resize;

    public Links() {}

    public Links(Link _src, Link _resize) {
      this._src = _src;
      this._resize = _resize;
    }

    @JsonGetter
    public Link getResize() {
      return _resize;
    }

    @JsonGetter
    public Link getSrc() {
      return _src;
    }

    public void setResize(Link _resize) {
      this._resize = _resize;
    }

    public void setSrc(Link _src) {
      this._src = _src;
    }
  }
}
