/*
 * User record that Jackson reads and writes, that is parceled for Android, and that is used as its
 * own avatar. The display name joins the first and last names, and the avatar hash comes from the
 * address. getInitials drives getFirstInitial, getLastInitial and getInitialsFromEmail, falling
 * back from punctuation-stripped names to raw names to the email user name, and all of them read
 * the current fields.
 */
package com.prividor.android.api.admin;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.ResponseObject;
import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.regex.Matcher;

import app.core.util.StringUtils;
import app.model2.Contact;
import app.util.Avatar;

public class SimpleTalker extends ResponseObject implements DisplayableSender<Avatar>, app.util.Avatar {
    private String _address;
    private String _adminType;
    private String _avatarUrl;
    private String _firstName;
    private Long _id;
    private String _lastName;

    /**
     * Returns the first code point as a string, so a surrogate pair such as an emoji stays whole
     * instead of being cut in half; empty input gives an empty string.
     */
    private static String getFirstCharacter(final String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        return s.substring(0, Character.charCount(s.codePointAt(0)));
    }

    static String getInitial(final String name) {
        return getFirstCharacter(Contact.stripLeadingPunctuation(name)).toUpperCase();
    }

    @JsonGetter
    public String getAddress() {
        return _address;
    }

    @JsonGetter
    public String getAdminType() {
        return _adminType;
    }

    /**
     * Hashes the address string, so the address must be set; equal addresses always give equal
     * hashes.
     */
    @Override
    public long getAvatarHash() {
        return _address.hashCode();
    }

    @Override
    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @Override
    public String getDisplayName() {
        // Null parts become empty and the result is trimmed, so a first name of Ann with no last
        // name gives Ann, and two nulls give an empty string.
        return ((_firstName == null ? "" : _firstName) + " " + (_lastName == null ? "" : _lastName)).trim();
    }

    public String getEmailUserName() {
        final int at = _address.indexOf('@');
        return (at > 0) ? _address.substring(0, at) : "";
    }

    public String getFirstInitial() {
        return getInitial(_firstName);
    }

    @JsonGetter
    public String getFirstName() {
        return _firstName;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @Override
    public String getInitials() {
        // Tries the punctuation-stripped initials first. If both are empty, it retries with the
        // raw first characters, and if those are empty too, it derives the initials from the
        // email.
        String name = getFirstInitial() + getLastInitial();
        if (name.isEmpty()) {
            name = getFirstCharacter(_firstName).toUpperCase() + getFirstCharacter(_lastName).toUpperCase();
            if (name.isEmpty()) {
                name = getInitialsFromEmail();
            }
        }
        return name;
    }

    public String getInitialsFromEmail() {
        final String emailUserName = getEmailUserName();
        // When the initials pattern matches anywhere in the user name, groups one and two are
        // joined and uppercased.
        final Matcher matcher = Contact.NAME_INITIALS_PATTERN.matcher(emailUserName);
        String name = matcher.find() ? (matcher.group(1) + matcher.group(2)).toUpperCase() : "";
        if (name.isEmpty()) {
            // Without a match, up to two leading characters are used with their case unchanged:
            // bob gives bo, and jo stays jo.
            if (emailUserName.length() > 2) {
                name = emailUserName.substring(0, 2);
            } else {
                name = emailUserName; // if emailUserName is empty, name will be empty
            }
        }
        return name;
    }

    public String getLastInitial() {
        return getInitial(_lastName);
    }

    @JsonGetter
    public String getLastName() {
        return _lastName;
    }

    public void setAddress(final String address) {
        _address = address;
    }

    public void setAdminType(final String adminType) {
        _adminType = adminType;
    }

    public void setAvatarUrl(final String avatarUrl) {
        _avatarUrl = avatarUrl;
    }

    public void setFirstName(final String firstName) {
        _firstName = firstName;
    }

    public void setId(final Long id) {
        _id = id;
    }

    public void setLastName(final String lastName) {
        _lastName = lastName;
    }

    /**
     * Writes the id, first name, last name, address, avatar URL and admin type; the Parcel
     * constructor must read them in this same order, and the id must be non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_firstName);
        dest.writeString(_lastName);
        dest.writeString(_address);
        dest.writeString(_avatarUrl);
        dest.writeString(_adminType);
    }

    public SimpleTalker() {
    }

    private SimpleTalker(final Parcel source) {
        _id = source.readLong();
        _firstName = source.readString();
        _lastName = source.readString();
        _address = source.readString();
        _avatarUrl = source.readString();
        _adminType = source.readString();
    }

    public static final Parcelable.Creator<SimpleTalker> CREATOR = new Parcelable.Creator<SimpleTalker>() {
        @Override
        public SimpleTalker createFromParcel(final Parcel source) {
            return new SimpleTalker(source);
        }

        @Override
        public SimpleTalker[] newArray(int size) {
            return new SimpleTalker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Avatar getAvatarHandler() {
        return this;
    }
}
