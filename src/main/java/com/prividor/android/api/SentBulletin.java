/*
 * Turns a BulletinInfo into a bulletin payload that Jackson can serialize. The constructor copies
 * the text fields and converts epoch-millisecond times to ISO-8601 strings with Joda-Time. It maps
 * each attachment into an Attachments and builds a call-to-action only when a URL is present.
 * Recipients are sorted by runtime type into separate address, conversation, folder, list and
 * property lists, each created on first use; a hidden bulletin instead gets an empty excluded list
 * and no recipients. The public setters let callers overwrite any of these before serialization,
 * and status is only ever set that way.
 */
package com.prividor.android.api;

import com.prividor.android.api.admin.BulletinList;
import com.prividor.android.api.admin.GroupFolder;
import com.prividor.android.api.admin.SimpleConversation;
import com.prividor.android.api.admin.SimpleTalker;
import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import app.core.util.StringUtils;
import app.model2.Attachments2;
import app.model2.BulletinInfo;

import org.joda.time.DateTime;

public class SentBulletin {

    private String _title;
    private String _body;
    private String _expiresAt;
    private String _timestamp;
    private String _sentAs;
    /**
     * Never null after construction, because the private setAttachments always assigns a list.
     */
    private List<Attachments> _attachments;
    private String _status;
    private BulletinCta _cta;
    /**
     * The recipient lists start null and stay null unless an item of the matching type appears, so
     * an absent list means none of that kind rather than an empty one.
     */
    private List<String> _included;
    private List<String> _excluded;
    private List<Long> _conversationIds;
    private List<Long> _folderIds;
    private List<Long> _listIds;
    private List<RecipientProperty> _recipientProperties;


    public SentBulletin(BulletinInfo bulletinInfo) {
        _title = bulletinInfo.getTitle();
        _body = bulletinInfo.getBody();
        _sentAs = bulletinInfo.getSubtitle();
        // These calls resolve to the private BulletinInfo overloads, not to the public setters of
        // the same names, because of the argument type.
        setTimestamp(bulletinInfo);
        setAttachments(bulletinInfo);
        setExpiresAt(bulletinInfo);
        setCta(bulletinInfo);
        // A hidden bulletin sends an explicitly empty excluded list and skips its items entirely,
        // so every include list stays null.
        if (bulletinInfo.isHidden()) {
            setExcluded(new ArrayList<String>());
        } else {
            setRecipients(bulletinInfo.getItems());
        }
    }

    /**
     * Checks each entity against five types in order and appends its address or id to the matching
     * list; an entity of any other type is dropped without notice, and duplicates are kept as
     * given. Example: two SimpleTalker items and one GroupFolder give a two-element included list,
     * a one-element folderIds list, and null for the rest. A null list leaves all of them
     * untouched.
     */
    private void setRecipients(ArrayList<DisplayableSender> entities) {
        if (entities == null) return;

        for (DisplayableSender entity : entities) {
            if (entity instanceof SimpleTalker) {
                if (_included == null) {
                    _included = new ArrayList<String>();
                }
                _included.add(((SimpleTalker)entity).getAddress());
            } else if (entity instanceof SimpleConversation) {
                if (_conversationIds == null) {
                    _conversationIds = new ArrayList<Long>();
                }
                _conversationIds.add(((SimpleConversation)entity).getId());
            } else if (entity instanceof GroupFolder) {
                if (_folderIds == null) {
                    _folderIds = new ArrayList<Long>();
                }
                _folderIds.add(((GroupFolder)entity).getId());
            }
            else if (entity instanceof BulletinList) {
                if (_listIds == null) {
                    _listIds = new ArrayList<Long>();
                }
                _listIds.add(((BulletinList)entity).getId());
            }
            else if (entity instanceof Properties) {
                if(_recipientProperties == null) {
                    _recipientProperties = new ArrayList<>();
                }
                // Each Properties entity becomes a fresh RecipientProperty holding only its value
                // and its key id.
                RecipientProperty recipientProperty = new RecipientProperty();
                recipientProperty.setValue(((Properties)entity).getValue());
                recipientProperty.setTalkerPropertyKeyId(((Properties)entity).getTalkerPropertyKeyId());
                _recipientProperties.add(recipientProperty);
            }
        }
    }

    /**
     * Include.ALWAYS writes this property even when it is null; the same holds for cta, expiresAt
     * and status below, while the other getters follow the mapper's default inclusion.
     */
    @JsonGetter("attachments")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public List<Attachments> getAttachments() {
        return _attachments;
    }

    @JsonGetter
    public String getBody() {
        return _body;
    }

    @JsonGetter
    public List<Long> getConversationIds() {
        return _conversationIds;
    }

    @JsonGetter
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public BulletinCta getCta() {
        return _cta;
    }

    @JsonGetter
    public List<String> getExcluded() {
        return _excluded;
    }

    @JsonGetter
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getExpiresAt() {
        return _expiresAt;
    }

    @JsonGetter
    public List<Long> getFolderIds() { return _folderIds; }

    @JsonGetter
    public List<String> getIncluded() {
        return _included;
    }

    @JsonGetter
    public List<Long> getListIds() {
        return _listIds;
    }

    @JsonGetter
    public List<RecipientProperty> getProperties() {
        return _recipientProperties;
    }

    @JsonGetter("status")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getStatus() {
        return _status;
    }

    @JsonGetter
    public String getTimestamp() {
        return _timestamp;
    }

    @JsonGetter
    public String getTitle() {
        return _title;
    }

    @JsonGetter
    public String sentAs() {
        return _sentAs;
    }

    public void setAttachments(List<Attachments> attachments) {
        _attachments = attachments;
    }

    public void setBody(String body) {
        _body = body;
    }

    public void setConversationIds(List<Long> ids) {
        _conversationIds = ids;
    }

    public void setCta(BulletinCta cta) {
        _cta = cta;
    }

    public void setExcluded(List<String> excluded) {
        _excluded = excluded;
    }

    public void setExpiresAt(String expiresAt) {
        _expiresAt = expiresAt;
    }

    public void setFolderIds(List<Long> ids) {
        _folderIds = ids;
    }

    public void setIncluded(List<String> included) {
        _included = included;
    }

    public void setListIds(List<Long> listIds) {
        _listIds = listIds;
    }


    public void setProperties(List<RecipientProperty> properties) {
        _recipientProperties = properties;
    }

    public void setSentAs(String sentAs) {
        _sentAs = sentAs;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public void setTimestamp(String timestamp) {
        _timestamp = timestamp;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Always assigns a new list, which is empty when the source list is null or empty. Each
     * Attachments2 is copied field by field into an Attachments, in source order.
     */
    private void setAttachments(BulletinInfo bulletinInfo) {
        List<Attachments> attachments = new ArrayList<Attachments>();
        if (bulletinInfo.getAttachments() != null && bulletinInfo.getAttachments().size() > 0) {
            for (Attachments2 attachment : bulletinInfo.getAttachments()) {
                attachments.add(new Attachments(attachment.getId(),
                        attachment.getName(),
                        attachment.getContentType(),
                        attachment.getContentUrl(),
                        attachment.getPreviewUrl(),
                        attachment.getThumbnailUrl(),
                        attachment.getContentMd5(),
                        attachment.getFileSlug()));
            }
        }
        _attachments = attachments;
    }

    private void setCta(BulletinInfo bulletinInfo) {
        // Without a URL that StringUtils.isEmpty reports as non-empty, _cta stays null and is
        // serialized as null; display text alone never creates a cta.
        if (!StringUtils.isEmpty(bulletinInfo.getCtaUrl())) {
            _cta = new BulletinCta(bulletinInfo.getCtaUrl(), bulletinInfo.getCtaDisplayText());
        }
    }

    /**
     * Epoch milliseconds become Joda-Time's ISO-8601 string in the default time zone; for example,
     * 0 in a UTC zone gives "1970-01-01T00:00:00.000Z". A null value leaves the field null.
     */
    private void setExpiresAt(BulletinInfo bulletinInfo) {
        Long expiresAt = bulletinInfo.getExpiresAt();
        if (expiresAt != null) {
            DateTime dateTime = new DateTime(expiresAt);
            _expiresAt = dateTime.toString();
        }
    }

    /**
     * Same conversion as setExpiresAt, applied to the bulletin timestamp.
     */
    private void setTimestamp(BulletinInfo bulletinInfo) {
        Long timestamp = bulletinInfo.getTimestamp();
        if (timestamp != null) {
            DateTime dateTime = new DateTime(timestamp);
            _timestamp = dateTime.toString();
        }
    }

}
