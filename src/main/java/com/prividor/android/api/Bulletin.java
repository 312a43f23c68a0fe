/*
 * Holds one bulletin as the api returns it: body, title, style, type, status, call-to-action,
 * sender, creator, attachments and search highlights, plus expiry, creation and viewed times. Each
 * field has a plain @JsonGetter getter and a setter. Setters store values as given, except the
 * three DateTime setters, which first pass the value through ResponseObject.normalizeTimestamp.
 * equals and hashCode define identity over the id and the scalar and time fields. The attached
 * objects are left out, so two bulletins with different senders or attachments can still compare
 * equal.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

import org.joda.time.DateTime;

public class Bulletin extends ResponseObject {

    private List<Attachments> _attachments;
    private String            _body;
    private Talker            _creator;
    private BulletinCta       _cta;
    private String            _detailId;
    private DateTime          _expiresAt;
    /**
     * Primitive, so it reads 0 until setId is called.
     */
    private long              _id;
    private Sender            _sender;
    private String            _status;
    private String            _style;
    private DateTime          _timestamp;
    /**
     * Defaults to false until setTruncated is called.
     */
    private boolean           _truncated;
    private String            _type;
    private String            _title;
    private DateTime          _viewedAt;

    /**
     * Not used by equals, hashCode or toString.
     */
    private SearchHighlights _searchHighlights;

    public Bulletin() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes instead of using instanceof, so a subclass instance never equals
        // a Bulletin and the check stays symmetric.
        if (o == null || Bulletin.class != o.getClass()) return false;

        Bulletin bulletin = (Bulletin) o;

        if (_id != bulletin._id) return false;
        if (_body != null ? !_body.equals(bulletin._body) : bulletin._body != null) return false;
        if (_expiresAt != null ? !_expiresAt.equals(bulletin._expiresAt) : bulletin._expiresAt != null) return false;
        if (_style != null ? !_style.equals(bulletin._style) : bulletin._style != null) return false;
        if (_timestamp != null ? !_timestamp.equals(bulletin._timestamp) : bulletin._timestamp != null) return false;
        if (_title != null ? !_title.equals(bulletin._title) : bulletin._title != null) return false;
        if (_type != null ? !_type.equals(bulletin._type) : bulletin._type != null) return false;
        // Status alone is compared ignoring case, so "Read" and "read" match. hashCode leaves
        // status out, so a case difference cannot give two equal bulletins different hashes.
        if (_status != null ? !_status.equalsIgnoreCase(bulletin._status) : bulletin._status != null) return false;
        if (_viewedAt != null ? !_viewedAt.equals(bulletin._viewedAt) : bulletin._viewedAt != null) return false;
        if (_truncated != bulletin._truncated) return false;

        // Attachments, creator, cta, sender and search highlights are never compared.
        return _detailId != null ? _detailId.equals(bulletin._detailId) : bulletin._detailId == null;
    }

    @JsonGetter
    public List<Attachments> getAttachments() {
        return _attachments;
    }

    @JsonGetter
    public String getBody() {
        return _body;
    }

    @JsonGetter
    public Talker getCreator() {
        return _creator;
    }

    @JsonGetter
    public BulletinCta getCta() {
        return _cta;
    }

    @JsonGetter
    public String getDetailId() {
        return _detailId;
    }

    @JsonGetter
    public DateTime getExpiresAt() {
        return _expiresAt;
    }

    @JsonGetter
    public long getId() {
        return _id;
    }

    @JsonGetter
    public SearchHighlights getSearchHighlights() {
        return _searchHighlights;
    }

    @JsonGetter
    public Sender getSender() {
        return _sender;
    }

    @JsonGetter
    public String getStatus() {
        return _status;
    }

    @JsonGetter
    public String getStyle() {
        return _style;
    }

    @JsonGetter
    public DateTime getTimestamp() {
        return _timestamp;
    }

    @JsonGetter
    public String getTitle() {
        return _title;
    }

    @JsonGetter
    public boolean getTruncated() {
        return _truncated;
    }

    @JsonGetter
    public String getType() {
        return _type;
    }

    @JsonGetter
    public DateTime getViewedAt() {
        return _viewedAt;
    }

    @Override
    public int hashCode() {
        int result;
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. For example, id 5
        // gives 5, and id 4294967297 (2^32 + 1) gives 2^32, which the int cast turns into 0.
        result = (int) (_id ^ (_id >>> 32));
        // Each further field multiplies the running result by 31 and adds its own hash, with null
        // adding 0. Only fields that equals compares case-sensitively are used, so bulletins that
        // are equal always hash the same.
        result = 31 * result + (_style != null ? _style.hashCode() : 0);
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_body != null ? _body.hashCode() : 0);
        result = 31 * result + (_expiresAt != null ? _expiresAt.hashCode() : 0);
        result = 31 * result + (_timestamp != null ? _timestamp.hashCode() : 0);
        return result;
    }

    public void setAttachments(List<Attachments> attachments) {
        _attachments = attachments;
    }

    public void setBody(String body) {
        _body = body;
    }

    public void setCreator(Talker creator) {
        _creator = creator;
    }

    public void setCta(BulletinCta cta) {
        _cta = cta;
    }

    public void setDetailId(String detailId) {
        _detailId = detailId;
    }

    public void setExpiresAt(DateTime expiresAt) {
        // Normalization runs before the field is set, so the stored value, and what equals
        // compares, is always the normalized form; setTimestamp and setViewedAt work the same way.
        expiresAt = ResponseObject.normalizeTimestamp(expiresAt);
        _expiresAt = expiresAt;
    }

    public void setId(long id) {
        _id = id;
    }

    public void setSearchHighlights(SearchHighlights searchHighlights) {
        _searchHighlights = searchHighlights;
    }

    public void setSender(Sender sender) {
        _sender = sender;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public void setStyle(String style) {
        _style = style;
    }

    public void setTimestamp(DateTime timestamp) {
        timestamp = ResponseObject.normalizeTimestamp(timestamp);
        _timestamp = timestamp;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setTruncated(boolean truncated) {
        _truncated = truncated;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setViewedAt(DateTime viewedAt) {
        viewedAt = ResponseObject.normalizeTimestamp(viewedAt);
        _viewedAt = viewedAt;
    }

    @Override
    public String toString() {
        // Prints the id, the scalar fields and the times; status and the attached objects are not
        // included.
        return "Bulletin{" +
                "_id=" + _id +
                ", _style='" + _style + '\'' +
                ", _type='" + _type + '\'' +
                ", _title='" + _title + '\'' +
                ", _body='" + _body + '\'' +
                ", _expiresAt=" + _expiresAt +
                ", _timestamp=" + _timestamp +
                ", _truncated=" + _truncated +
                ", _detailId=" + _detailId +
                ", _viewedAt=" + _viewedAt +
                '}';
    }
}
