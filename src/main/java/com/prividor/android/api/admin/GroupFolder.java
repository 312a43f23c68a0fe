/*
 * Group folder model serialized by Jackson through its id and name getters, parceled between
 * Android components, and used as its own avatar source. The id is the avatar hash, the name is
 * the display name, and the icon is always the group-folder kind.
 */
package com.prividor.android.api.admin;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.ResponseObject;
import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;

import app.util.AvatarIconSource;

public class GroupFolder extends ResponseObject implements DisplayableSender<AvatarIconSource>, app.util.AvatarIconSource {
    private Long _id;
    private String _name;

    /**
     * Unboxes _id, so calling this before the id is set fails instead of returning a hash.
     */
    @Override
    public long getAvatarHash() {
        return _id;
    }

    @Override
    public String getDisplayName() {
        return _name;
    }

    @Override
    public IconKind getIconResource() {
        return IconKind.GROUP_FOLDER;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    public void setId(final Long id) {
        _id = id;
    }

    public void setName(final String name) {
        _name = name;
    }

    /**
     * Field order here, id then name, must match the private Parcel constructor exactly. A null id
     * cannot be written because writeLong takes a primitive.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_name);
    }

    public GroupFolder() {
    }

    private GroupFolder(final Parcel source) {
        _id = source.readLong();
        _name = source.readString();
    }

    public static final Parcelable.Creator<GroupFolder> CREATOR = new Parcelable.Creator<GroupFolder>() {
        @Override
        public GroupFolder createFromParcel(final Parcel source) {
            return new GroupFolder(source);
        }

        @Override
        public GroupFolder[] newArray(int size) {
            return new GroupFolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AvatarIconSource getAvatarHandler() {
        return this;
    }
}
