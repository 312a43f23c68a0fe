/*
 * Holds one attachment's metadata (numeric id, name, content type, content, preview and thumbnail
 * URLs, an MD5 string and a slug) and carries it across Android Parcels. Instances are made either
 * through the Builder, usually seeded by builderFrom from an api Attachments object, or by CREATOR
 * from a Parcel. writeToParcel and the Parcel constructor must keep the same field order: the int
 * id first, then the seven strings. The class has getters but no setters, so fields are fixed once
 * constructed.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.Attachments;

public class Attachments2 implements Parcelable {

    private int id;
    private String name;
    private String contentType;
    private String contentUrl;
    private String previewUrl;
    private String thumbnailUrl;
    private String contentMd5;
    private String fileSlug;

    /**
     * Copies every Builder field as is; any string the builder never set stays null and an unset
     * id stays 0.
     */
    public Attachments2(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.contentType = builder.contentType;
        this.contentUrl = builder.contentUrl;
        this.previewUrl = builder.previewUrl;
        this.thumbnailUrl = builder.thumbnailUrl;
        this.contentMd5 = builder.contentMd5;
        this.fileSlug = builder.fileSlug;
    }

    /**
     * Seeds a Builder with all eight fields of the given api object, so a caller can override
     * single fields before build(). The argument must not be null, since its getters are called
     * directly.
     */
    public static Builder builderFrom(Attachments a) {
        Builder builder = new Builder();
        builder.setId(a.getId());
        builder.setName(a.getName());
        builder.setContentType(a.getContentType());
        builder.setContentUrl(a.getContentUrl());
        builder.setPreviewUrl(a.getPreviewUrl());
        builder.setThumbnailUrl(a.getThumbnailUrl());
        builder.setContentMd5(a.getContentMd5());
        builder.setFileSlug(a.getFileSlug());
        return builder;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getFileSlug() {
        return fileSlug;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public static final class Builder {
        private int id;
        private String name;
        private String contentType;
        private String contentUrl;
        private String previewUrl;
        private String thumbnailUrl;
        private String contentMd5;
        private String fileSlug;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setFileSlug(String fileSlug) {
            this.fileSlug = fileSlug;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setContentMd5(String contentMd5) {
            this.contentMd5 = contentMd5;
            return this;
        }

        public Attachments2 build() {
            return new Attachments2(this);
        }
    }

    @Override
    public String toString() {
        // Each field goes on its own line and null fields print as "null"; the label reads
        // "Attachments" rather than the class name.
        return "Attachments {" +
                "\nid=" + id +
                "\nname=" + name +
                "\ncontentType=" + contentType +
                "\ncontentUrl=" + contentUrl +
                "\npreviewUrl=" + previewUrl +
                "\nthumbnailUrl=" + thumbnailUrl +
                "\ncontentMd5=" + contentMd5 +
                "\nfileSlug=" + fileSlug + "}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled contents are only an int and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Order matters: the Parcel constructor reads id, name, contentType, contentUrl,
        // previewUrl, thumbnailUrl, contentMd5, fileSlug in this sequence, so reordering here
        // without matching it there shifts every string into the wrong field.
        p.writeInt(id);
        p.writeString(name);
        p.writeString(contentType);
        p.writeString(contentUrl);
        p.writeString(previewUrl);
        p.writeString(thumbnailUrl);
        p.writeString(contentMd5);
        p.writeString(fileSlug);
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them.
     */
    public Attachments2(Parcel p) {
        this.id = p.readInt();
        this.name = p.readString();
        this.contentType = p.readString();
        this.contentUrl = p.readString();
        this.previewUrl = p.readString();
        this.thumbnailUrl = p.readString();
        this.contentMd5 = p.readString();
        this.fileSlug = p.readString();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances; createFromParcel
     * delegates to the Parcel constructor and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Attachments2>() {
        public Attachments2 createFromParcel(Parcel p) {
            return new Attachments2(p);
        }

        public Attachments2[] newArray(int size) {
            return new Attachments2[size];
        }
    };


}
