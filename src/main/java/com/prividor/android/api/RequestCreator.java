/*
 * Holds the creator of a request as sent by the API: an int id, first and last name, address and
 * avatar URL, mapped by Jackson through getter and setter pairs.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class RequestCreator extends ResponseObject {
    /**
     * A primitive int, narrower than the long ids on Request, so an absent id reads as 0.
     */
    private int _id;
    private String _firstName;
    private String _lastName;
    private String _address;
    private String _avatarUrl;

    @JsonGetter
    public String getAddress() {
        return _address;
    }

    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @JsonGetter
    public String getFirstName() {
        return _firstName;
    }

    @JsonGetter
    public int getId() {
        return _id;
    }

    @JsonGetter
    public String getLastName() {
        return _lastName;
    }

    public void setAddress(String address) {
        this._address = address;
    }

    public void setAvatarUrl(String avatarUrl) {
        this._avatarUrl = avatarUrl;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public void setId(int id) {
        this._id = id;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }
}
