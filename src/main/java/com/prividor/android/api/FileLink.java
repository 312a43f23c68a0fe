/*
 * Describes a link to a file hosted by a provider, identified by a provider id and a file id, plus
 * a link id and download and preview URLs. Equality and hashing cover all five fields, so two
 * links count as the same only when every field matches, nulls included.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class FileLink extends ResponseObject {
    private String _downloadUrl;
    private String _id;
    private String _fileId;
    private String _previewUrl;
    private Long _providerId;

    /**
     * Default constructor
     */
    public FileLink() {}

    /**
     * Creates a link for the given provider and file
     *
     * @param providerId The provider id of the service hosting the file
     * @param fileId The file Id for the given service where the file is hosted
     */
    public FileLink(Long providerId, String fileId) {
        // Only the provider and file ids are set here; the link id and both URLs stay null until
        // their setters run.
        _providerId = providerId;
        _fileId = fileId;
    }

    /**
     * Compares all five fields and treats two nulls as equal; for example, two links built as
     * FileLink(7L, "abc") with nothing else set are equal, but setting a preview URL on only one
     * of them makes them differ.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || FileLink.class != o.getClass()) {
            return false;
        }

        FileLink fileLink = (FileLink) o;

        if (_downloadUrl != null ? !_downloadUrl.equals(fileLink._downloadUrl) : fileLink._downloadUrl != null) {
            return false;
        }

        if (_fileId != null ? !_fileId.equals(fileLink._fileId) : fileLink._fileId != null) {
            return false;
        }

        if (_id != null ? !_id.equals(fileLink._id) : fileLink._id != null) {
            return false;
        }

        if (_previewUrl != null ? !_previewUrl.equals(fileLink._previewUrl) : fileLink._previewUrl != null) {
            return false;
        }

        if (_providerId != null ? !_providerId.equals(fileLink._providerId) : fileLink._providerId != null) {
            return false;
        }

        return true;
    }

    @JsonGetter
    public String getDownloadUrl() {
        return _downloadUrl;
    }

    @JsonGetter
    public String getFileId() {
        return _fileId;
    }

    @JsonGetter
    public String getId() {
        return _id;
    }

    @JsonGetter
    public String getPreviewUrl() {
        return _previewUrl;
    }

    @JsonGetter
    public Long getProviderId() {
        return _providerId;
    }

    /**
     * Combines the same five fields used by equals, multiplying the running value by 31 before
     * each addition; a link with only the id "a" set gives 97 * 31^4 = 89581537. Every field is
     * mutable, so changing one while the link sits in a hash-based collection changes its hash.
     */
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (_providerId != null ? _providerId.hashCode() : 0);
        result = 31 * result + (_fileId != null ? _fileId.hashCode() : 0);
        result = 31 * result + (_previewUrl != null ? _previewUrl.hashCode() : 0);
        result = 31 * result + (_downloadUrl != null ? _downloadUrl.hashCode() : 0);
        return result;
    }

    public void setDownloadUrl(String downloadUrl) {
        _downloadUrl = downloadUrl;
    }

    public void setFileId(String fileId) {
        _fileId = fileId;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setPreviewUrl(String previewUrl) {
        _previewUrl = previewUrl;
    }

    public void setProviderId(Long providerId) {
        _providerId = providerId;
    }

    public String toString() {
        return "FileLink{" + "_id='" + _id + '\'' + ", _providerId=" + _providerId + ", _fileId='" + _fileId + '\'' +
                       ", _previewUrl='" + _previewUrl + '\'' + ", _downloadUrl='" + _downloadUrl + '\'' + '}';
    }
}
