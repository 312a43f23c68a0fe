/*
 * Holds an immutable, parcelable phone number with its location, a local ID and a primary flag. It
 * is built through its Builder, from a server phone number, or as an empty primary placeholder.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.api.PrividorPhoneNumber;

/**
 * A phone number with its location.
 */
public class PhoneNumberInfo implements Parcelable {

    /**
     * The ID of the phone number.
     */
    private final long localId;

    /**
     * The location of the phone number.
     */
    private final String location;

    /**
     * The phone number
     */
    private final String phoneNumber;

    /**
     * Whether the phone number is the primary number or not
     */
    private final boolean primary;

    private PhoneNumberInfo(final Builder builder) {
        localId = builder.localId;
        location = builder.location;
        phoneNumber = builder.phoneNumber;
        primary = builder.primary;
    }

    /**
     * Copies only the location and number from the server object. The local ID stays 0 and primary
     * stays false.
     */
    public static PhoneNumberInfo fromPrividorPhoneNumber(PrividorPhoneNumber number) {
        Builder builder = newBuilder();
        builder.setLocation(number.getLocation());
        builder.setPhoneNumber(number.getPhoneNumber());
        return builder.build();
    }

    /**
     * Sets only the primary flag. The number and location stay null and the local ID stays 0.
     */
    public static PhoneNumberInfo createPrimary() {
        Builder builder = newBuilder();
        builder.setPrimary(true);
        return builder.build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public long getLocalId() {
        return localId;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Equality uses the local ID, location and number only. Two instances that differ just in
     * primary compare equal, and hashCode folds the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhoneNumberInfo)) {
            return false;
        }

        PhoneNumberInfo that = (PhoneNumberInfo) o;

        if (localId != that.localId) {
            return false;
        }
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        }
        return !(phoneNumber != null ? !phoneNumber.equals(that.phoneNumber)
                : that.phoneNumber != null);
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public int hashCode() {
        int result = (int) (localId ^ (localId >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PrividorPhoneNumberInfo{" +
                "_id=" + localId +
                ", _location='" + location + '\'' +
                ", _phoneNumber='" + phoneNumber + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format that the Parcel constructor must read back identically.
     * Primary is written as an int, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.localId);
        dest.writeString(this.location);
        dest.writeString(this.phoneNumber);
        dest.writeInt(this.isPrimary() ? 1 : 0);
    }

    protected PhoneNumberInfo(final Parcel in) {
        this.localId = in.readLong();
        this.location = in.readString();
        this.phoneNumber = in.readString();
        // Any non-zero int reads back as primary.
        this.primary = in.readInt() != 0;
    }

    public static final Parcelable.Creator<PhoneNumberInfo> CREATOR = new Parcelable
            .Creator<PhoneNumberInfo>() {
        public PhoneNumberInfo createFromParcel(Parcel source) {
            return new PhoneNumberInfo(source);
        }

        public PhoneNumberInfo[] newArray(int size) {
            return new PhoneNumberInfo[size];
        }
    };

    /**
     * Helper class for constructing a PhoneNumberInfo object.
     */
    public static final class Builder {
        private long localId;
        private String location;
        private String phoneNumber;
        /**
         * Defaults to a non-primary number.
         */
        private boolean primary = false;

        public Builder setLocalId(final long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setPhoneNumber(final String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setLocation(final String location) {
            this.location = location;
            return this;
        }

        public Builder setPrimary(final boolean primary) {
            this.primary = primary;
            return this;
        }

        public PhoneNumberInfo build() {
            return new PhoneNumberInfo(this);
        }
    }
}
