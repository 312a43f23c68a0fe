package com.prividor.android.photos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the photo and video detail screens show when they are opened without a message: the
 * preview (poster) and content urls, the content type, the sender and the time.
 */
public class MediaDetailArgs implements Parcelable {
    private String thumbnailUrl;
    private String contentUrl;
    private String contentType;
    private String senderName;
    private final long timestamp;

    public MediaDetailArgs(String thumbnailUrl, String contentUrl, String contentType, String senderName, long timestamp) {
        this.thumbnailUrl = thumbnailUrl;
        this.contentUrl = contentUrl;
        this.contentType = contentType;
        this.senderName = senderName;
        this.timestamp = timestamp;
    }

    protected MediaDetailArgs(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    /**
     * Turns missing texts into empty ones, so that the screens can bind and compare them.
     */
    public void validate() {
        thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
        contentUrl = contentUrl == null ? "" : contentUrl;
        contentType = contentType == null ? "" : contentType;
        senderName = senderName == null ? "" : senderName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The video poster is its thumbnail.
     */
    public String getPosterUrl() {
        return thumbnailUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnailUrl);
        dest.writeString(contentUrl);
        dest.writeString(contentType);
        dest.writeString(senderName);
        dest.writeLong(timestamp);
    }

    public static final Creator<MediaDetailArgs> CREATOR = new Creator<MediaDetailArgs>() {
        @Override
        public MediaDetailArgs createFromParcel(Parcel in) {
            return new MediaDetailArgs(in);
        }

        @Override
        public MediaDetailArgs[] newArray(int size) {
            return new MediaDetailArgs[size];
        }
    };
}
