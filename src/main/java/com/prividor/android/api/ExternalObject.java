/*
 * Holds one externally hosted record as read from the API: an id, an external id, a name, a
 * description, a provider, a resource, a URL and a list of Talker entries. Each value is filled
 * through a plain setter and read through a JSON-annotated getter. Identity rests on the id alone,
 * so equals and hashCode stay consistent only while both look at that one field.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class ExternalObject extends ResponseObject {
    private String _description;
    private String _externalId;
    private String _id;
    private String _name;
    private String _provider;
    private String _resource;
    private List<Talker> _talkers;
    private String _url;

    /**
     * Two instances are equal when their ids match, whatever their other fields hold, and two
     * objects whose ids are both null also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || ExternalObject.class != o.getClass()) {
            return false;
        }

        ExternalObject that = (ExternalObject) o;

        if (_id != null ? !_id.equals(that._id) : that._id != null) {
            return false;
        }

        return true;
    }

    @JsonGetter
    public String getDescription() {
        return _description;
    }

    /**
     * Returns the same name value as getName, but carries no JsonGetter annotation.
     */
    public String getDisplayName() {
        return _name;
    }

    @JsonGetter
    public String getExternalId() {
        return _externalId;
    }

    @JsonGetter
    public String getId() {
        return _id;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    @JsonGetter
    public String getProvider() {
        return _provider;
    }

    @JsonGetter
    public String getResource() {
        return _resource;
    }

    @JsonGetter
    public List<Talker> getTalkers() {
        return _talkers;
    }

    @JsonGetter
    public String getUrl() {
        return _url;
    }

    /**
     * Hashes the id alone to match equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setExternalId(String externalId) {
        _externalId = externalId;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setProvider(String provider) {
        _provider = provider;
    }

    public void setResource(String resource) {
        _resource = resource;
    }

    public void setTalkers(List<Talker> talkers) {
        _talkers = talkers;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public String toString() {
        return "RemoteFile{" + "_salesforceId='" + _id + '\'' + ", _name='" + _name + '\'' + '}';
    }
}
