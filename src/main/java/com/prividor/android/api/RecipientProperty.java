package com.prividor.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Stores a property-key id and a value, Parcelable so it can cross Android component boundaries,
 * and creatable by Jackson, by the Builder, or from a Parcel. The Parcel form is exactly one int
 * followed by one string, in that order.
 */
public class RecipientProperty implements Parcelable
{
    private int _talkerPropertyKeyId;
    private String _value;

    // Public for jackson to instantiate a concrete object
    @SuppressWarnings("unused")
    public RecipientProperty() { }

    /**
     * A null parcel leaves the id at 0 and the value null. Otherwise it reads the int, then the
     * string, matching writeToParcel.
     */
    private RecipientProperty( Parcel in )
    {
        if ( in == null )
        {
            return;
        }

        _talkerPropertyKeyId = in.readInt();
        _value = in.readString();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Unlike getValue, this getter has no JsonGetter annotation.
     */
    public int getTalkerPropertyKeyId()
    {
        return _talkerPropertyKeyId;
    }

    @JsonGetter
    public String getValue()
    {
        return _value;
    }

    public void setTalkerPropertyKeyId( int id )
    {
        _talkerPropertyKeyId = id;
    }

    public void setValue( String value )
    {
        _value = value;
    }

    @Override
    public String toString()
    {
        // Puts the value and the key id on separate lines, prefixed by the fixed label shown.
        return "BulletinProperty{" + "\n" + "value=" + _value + "\n" + "talkerPropertyKeyId=" + _talkerPropertyKeyId + '}';
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Writes the int before the string; the Parcel constructor and CREATOR depend on this
        // order.
        dest.writeInt( _talkerPropertyKeyId );
        dest.writeString( _value );
    }

    @SuppressWarnings( "unused" )
    public static final Creator<RecipientProperty> CREATOR = new Creator<RecipientProperty>()
    {
        @Override
        public RecipientProperty createFromParcel( Parcel in )
        {
            return new RecipientProperty( in );
        }

        @Override
        public RecipientProperty[] newArray( int size )
        {
            return new RecipientProperty[ size ];
        }
    };

    /**
     * Holds pending values, starting at 0 and null, so a build with nothing set gives an id of 0
     * and a null value.
     */
    public static final class Builder
    {
        private int _talkerPropertyKeyId;
        private String _value;

        /**
         * Each call creates a new instance from the current builder values, so one builder can
         * produce several independent objects.
         */
        public RecipientProperty build()
        {
            RecipientProperty properties = new RecipientProperty();
            properties.setTalkerPropertyKeyId( _talkerPropertyKeyId );
            properties.setValue( _value );

            return properties;
        }

        public Builder talkerPropertyKeyId( int talkerPropertyKeyId )
        {
            _talkerPropertyKeyId = talkerPropertyKeyId;
            return this;
        }

        public Builder value( String value )
        {
            _value = value;
            return this;
        }
    }
}
