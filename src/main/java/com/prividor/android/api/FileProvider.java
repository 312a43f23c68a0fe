/*
 * Describes one file provider as returned by the API: a numeric id, a name, a service type and a
 * service name, each set through a setter and read through a JSON-annotated getter. Equality and
 * hashing use all four fields, and the id also feeds the OAuth address built by getOAuthURL.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class FileProvider extends ResponseObject {
    private Long _id;
    private String _name;
    private String _serviceType;
    private String _serviceName;

    /**
     * Two providers are equal only when id, name, service name and service type all match, with
     * nulls counting as equal to nulls.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || FileProvider.class != o.getClass()) {
            return false;
        }

        FileProvider that = (FileProvider) o;

        if (_id != null ? !_id.equals(that._id) : that._id != null) {
            return false;
        }

        if (_name != null ? !_name.equals(that._name) : that._name != null) {
            return false;
        }

        if (_serviceName != null ? !_serviceName.equals(that._serviceName) : that._serviceName != null) {
            return false;
        }

        if (_serviceType != null ? !_serviceType.equals(that._serviceType) : that._serviceType != null) {
            return false;
        }

        return true;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    /**
     * @return - The OAuth URL for the current FileProvider
     */
    public String getOAuthURL() {
        // Appends the id to a fixed base path and then adds the oauth segment; string
        // concatenation turns a null id into the text null in the path.
        return "https://test.api.files.example/files/providers/" + getId() + "/oauth";
    }

    @JsonGetter
    public String getServiceName() {
        return _serviceName;
    }

    @JsonGetter
    public String getServiceType() {
        return _serviceType;
    }

    /**
     * Folds the same four fields used by equals with a factor of 31; a provider with only id 5 set
     * hashes to 5 * 31^3 = 148955.
     */
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_serviceType != null ? _serviceType.hashCode() : 0);
        result = 31 * result + (_serviceName != null ? _serviceName.hashCode() : 0);
        return result;
    }

    public void setId(Long id) {
        _id = id;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setServiceName(String serviceName) {
        _serviceName = serviceName;
    }

    public void setServiceType(String serviceType) {
        _serviceType = serviceType;
    }

    public String toString() {
        return "FileProvider{" + "_id=" + _id + ", _name='" + _name + '\'' + ", _serviceType='" + _serviceType + '\'' +
                ", _serviceName='" + _serviceName + '\'' + '}';
    }
}
