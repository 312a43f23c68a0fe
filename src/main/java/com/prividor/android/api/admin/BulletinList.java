/*
 * Bulletin list model that Jackson reads and writes through its id and name accessors, that is
 * passed between Android components as a Parcelable, and that acts as its own avatar source for
 * display. The id doubles as the avatar hash and the name as the display name, with a fixed
 * bulletin-list icon.
 */
package com.prividor.android.api.admin;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.ResponseObject;
import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;

import app.util.AvatarIconSource;

public class BulletinList extends ResponseObject implements DisplayableSender<AvatarIconSource>, app.util.AvatarIconSource {
    private Long _id;
    private String _name;

    /**
     * Unboxes _id, so the id must be set before an avatar hash is requested.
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
        return IconKind.BULLETIN_LIST;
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
     * Writes the id and then the name, and the Parcel constructor reads them back in that same
     * order, so the two must change together. The id must be non-null because writeLong unboxes
     * it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_name);
    }

    public BulletinList() {
    }

    private BulletinList(final Parcel source) {
        _id = source.readLong();
        _name = source.readString();
    }

    public static final Parcelable.Creator<BulletinList> CREATOR = new Parcelable.Creator<BulletinList>() {
        @Override
        public BulletinList createFromParcel(final Parcel source) {
            return new BulletinList(source);
        }

        @Override
        public BulletinList[] newArray(int size) {
            return new BulletinList[size];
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
