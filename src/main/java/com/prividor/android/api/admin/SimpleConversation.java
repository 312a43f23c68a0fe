/*
 * Conversation summary that Jackson reads and writes, that is passed between Android components as
 * a Parcelable, and that serves directly as its own avatar. The id is the avatar hash and the
 * title is the display name, while the avatar image comes from the stored URL. Parceling covers
 * the id, title, restricted flag, avatar URL and participant text in a fixed order that the Parcel
 * constructor mirrors.
 */
package com.prividor.android.api.admin;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.ResponseObject;
import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;

import app.util.Avatar;

public class SimpleConversation extends ResponseObject implements DisplayableSender<Avatar>,  app.util.Avatar {
    private Long _id;
    private String _title;
    private Boolean _restricted;
    private String _avatarUrl;
    private String _displayParticipants;
    private Boolean _official;

    /**
     * Unboxes _id, so a conversation without an id cannot supply an avatar hash.
     */
    @Override
    public long getAvatarHash() {
        return _id;
    }

    @Override
    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @Override
    public String getDisplayName() {
        return _title;
    }

    @Override
    public String getInitials() {
        return "Zn";
    }

    @JsonGetter
    public String getDisplayParticipants() {
        return _displayParticipants;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public Boolean getOfficial() {
        return _official;
    }

    @JsonGetter
    public Boolean getRestricted() {
        return _restricted;
    }

    @JsonGetter
    public String getTitle() {
        return _title;
    }

    public void setAvatarUrl(final String avatarUrl) {
        _avatarUrl = avatarUrl;
    }

    public void setDisplayParticipants(final String displayParticipants) {
        _displayParticipants = displayParticipants;
    }

    public void setId(final Long id) {
        _id = id;
    }

    public void setOfficial(final Boolean official) {
        _official = official;
    }

    public void setRestricted(final Boolean restricted) {
        _restricted = restricted;
    }

    public void setTitle(final String title) {
        _title = title;
    }

    /**
     * The restricted flag is packed into one byte, 1 for true and 0 for false. It must be non-null
     * because the ternary unboxes it, and the id must be set for the same reason.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_title);
        dest.writeByte((byte) (_restricted ? 1 : 0));
        dest.writeString(_avatarUrl);
        dest.writeString(_displayParticipants);
    }

    public SimpleConversation() {
    }

    private SimpleConversation(final Parcel source) {
        _id = source.readLong();
        _title = source.readString();
        // Any nonzero byte reads back as true, which matches the 1 written for a restricted
        // conversation.
        _restricted = source.readByte() != 0;
        _avatarUrl = source.readString();
        _displayParticipants = source.readString();
    }

    public static final Parcelable.Creator<SimpleConversation> CREATOR = new Parcelable.Creator<SimpleConversation>() {
        @Override
        public SimpleConversation createFromParcel(final Parcel source) {
            return new SimpleConversation(source);
        }

        @Override
        public SimpleConversation[] newArray(int size) {
            return new SimpleConversation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns itself because the class implements Avatar directly, so callers get the initials,
     * URL and hash from this same object.
     */
    @Override
    public Avatar getAvatarHandler() {
        return this;
    }
}
