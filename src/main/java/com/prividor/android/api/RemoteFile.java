/*
 * Describes a file held by a file provider: id, name, size, content type, modification time and
 * owning provider, filled through the setters. Two notions of sameness exist. equals and hashCode
 * require all six fields to agree, while matches only asks whether the id and provider id point at
 * the same remote item. compareTo orders files by modification time, then by name, for sorting.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import app.core.util.StringUtils;

import org.joda.time.DateTime;

public class RemoteFile extends ResponseObject implements Comparable<RemoteFile> {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requiring the exact class rather than instanceof means a subclass instance never equals
        // a RemoteFile, which keeps equals symmetric.
        if ((o == null) || (RemoteFile.class != o.getClass())) {
            return false;
        }

        RemoteFile remoteFile = (RemoteFile) o;

        // Each field check treats two nulls as equal and null against non-null as different.
        if ((_contentType != null) ? !_contentType.equals(remoteFile._contentType) : (remoteFile._contentType != null)) {
            return false;
        }
        if ((_id != null) ? !_id.equals(remoteFile._id) : (remoteFile._id != null)) {
            return false;
        }
        if ((_modifiedAt != null) ? !_modifiedAt.equals(remoteFile._modifiedAt) : (remoteFile._modifiedAt != null)) {
            return false;
        }
        if ((_name != null) ? !_name.equals(remoteFile._name) : (remoteFile._name != null)) {
            return false;
        }
        if ((_provider != null) ? !_provider.equals(remoteFile._provider) : (remoteFile._provider != null)) {
            return false;
        }
        return !((_size != null) ? !_size.equals(remoteFile._size) : (remoteFile._size != null));
    }

    @JsonGetter
    public String getContentType() {
        return _contentType;
    }

    @JsonGetter
    public String getId() {
        return _id;
    }

    @JsonGetter
    public DateTime getModifiedAt() {
        return _modifiedAt;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    @JsonGetter
    public FileProvider getProvider() {
        return _provider;
    }

    @JsonGetter
    public Long getSize() {
        return _size;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal files always produce the same
        // hash; the order of the fields here differs from equals, which has no effect on that.
        int result = (_id != null) ? _id.hashCode() : 0;
        result = 31 * result + ((_name != null) ? _name.hashCode() : 0);
        result = 31 * result + ((_size != null) ? _size.hashCode() : 0);
        result = 31 * result + ((_contentType != null) ? _contentType.hashCode() : 0);
        result = 31 * result + ((_modifiedAt != null) ? _modifiedAt.hashCode() : 0);
        result = 31 * result + ((_provider != null) ? _provider.hashCode() : 0);
        return result;
    }

    public void setContentType(String contentType) {
        this._contentType = contentType;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setModifiedAt(DateTime modifiedAt) {
        this._modifiedAt = modifiedAt;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setProvider(FileProvider provider) {
        this._provider = provider;
    }

    public void setSize(Long size) {
        this._size = size;
    }

    @Override
    public String toString() {
        return "RemoteFile{" +
                "_id='" + _id + '\'' +
                ", _name='" + _name + '\'' +
                ", _size=" + _size +
                ", _contentType='" + _contentType + '\'' +
                ", _modifiedAt=" + _modifiedAt +
                ", _provider=" + _provider +
                '}';
    }

    /**
     * Looser than equals: a renamed or resized copy of the same item still matches. The ids only
     * have to compare as 0 under StringUtils.compareIgnoreCase, and both providers must carry the
     * same non-null id.
     */
    public boolean matches(RemoteFile other) {
        if (other == null) {
            return false;
        }

        if (StringUtils.compareIgnoreCase(getId(), other.getId()) != 0) {
            return false;
        }

        // The null checks have to run before the (long) casts, because the casts unbox the
        // provider ids and would throw on null. If either provider or either id is missing, the
        // result is false.
        return getProvider() != null
                && getProvider().getId() != null
                && other.getProvider() != null
                && other.getProvider().getId() != null
                && ((long) getProvider().getId() == (long) other.getProvider().getId());
    }

    /**
     * A null other returns -1, so this file is placed before it.
     */
    @Override
    public int compareTo(RemoteFile other) {
        int result = 0;

        if (other == null) {
            return -1;
        }

        // Sorts ascending through DateTime.compareTo, so older files come first. A file with a
        // timestamp precedes one without, which collects undated files at the end, and two undated
        // files tie here.
        if ((_modifiedAt != null) && (other._modifiedAt != null)) {
            result = _modifiedAt.compareTo(other._modifiedAt);
        } else if ((_modifiedAt != null) && (other._modifiedAt == null)) {
            result = -1;
        } else if ((_modifiedAt == null) && (other._modifiedAt != null)) {
            result = 1;
        }

        if (result != 0) {
            return result;
        }

        // Ties, including two undated files, fall back to the names compared through
        // StringUtils.compareIgnoreCase.
        return StringUtils.compareIgnoreCase(getName(), other.getName());
    }

    private String _id;
    private String _name;
    private Long _size;
    private String _contentType;
    private DateTime _modifiedAt;
    private FileProvider _provider;
}
