/*
 * Holds a message recipient's address with an optional label and kind, and lets it travel through
 * Android Parcels. writeToParcel and the Parcel constructor must use the same field order
 * (address, label, kind), or values are read into the wrong fields.
 */
package com.prividor.android.compose;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipientInfo implements Parcelable {
    /**
     * Android uses CREATOR to rebuild instances from a Parcel. newArray only allocates a
     * null-filled array.
     */
    public static final Creator<RecipientInfo> CREATOR = new Creator<RecipientInfo>() {
        @Override
        public RecipientInfo createFromParcel(Parcel in) {
            return new RecipientInfo(in);
        }

        @Override
        public RecipientInfo[] newArray(int size) {
            return new RecipientInfo[size];
        }
    };


    public String getLabel() {
        return label;
    }


    private String address;

    public String getAddress() {
        return address;
    }


    private String label;

    private String kind;

    public String getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(label);
        dest.writeString(kind);
    }


    public RecipientInfo() {}

    /**
     * label and kind stay null.
     */
    public RecipientInfo(String address) {
        this.address = address;
    }

    public RecipientInfo(String address, String label, String kind) {
        this.address = address;
        this.label = label;
        this.kind = kind;
    }

    private RecipientInfo(Parcel in) {
        address = in.readString();
        label = in.readString();
        kind = in.readString();
    }
}
