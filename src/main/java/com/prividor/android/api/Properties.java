package com.prividor.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.bulletins.DisplayableSender;
import com.fasterxml.jackson.annotation.JsonGetter;

import app.util.Avatar;

/**
 * Represents one labelled value with its property-key id, organization id, position, type, avatar
 * URL, an optional array of values and search highlights. It serves as its own avatar source and
 * as a displayable sender, so it can be shown where a sender is expected. It can be created by
 * Jackson, or rebuilt from an Android Parcel; writeToParcel and the private Parcel constructor
 * must handle the same seven fields in the same order.
 */
public class Properties extends ResponseObject implements DisplayableSender<Avatar>, Avatar
{
    private int _talkerPropertyKeyId;
    private String _value;
    /**
     * Not written to the Parcel, so after unparceling this is null.
     */
    private String[] _values;
    private String _label;
    private Integer _organizationId;
    private Integer _position;
    private String _type;
    private String _avatarUrl;
    /**
     * Also left out of the Parcel, so after unparceling it is null.
     */
    private SearchHighlights _searchHighlights;

    // Public will allow Jackson parsing to create this class
    @SuppressWarnings("unused")
    public Properties() { }

    /**
     * A null parcel returns at once and leaves every field at its default. The read order mirrors
     * writeToParcel exactly; changing one without the other shifts every later field.
     */
    private Properties( Parcel in )
    {
        if ( in == null )
        {
            return;
        }

        _talkerPropertyKeyId = in.readInt();
        _value = in.readString();
        _label = in.readString();
        // Reads back the 0 written for a null boxed value, so null does not survive a round trip
        // and becomes 0.
        _organizationId = in.readInt();
        _position = in.readInt();
        _type = in.readString();
        _avatarUrl = in.readString();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @Override
    public long getAvatarHash()
    {
        // Depends only on the label, so entries with the same label get the same avatar hash
        // whatever their value. The label must be non-null.
        return _label.hashCode();
    }

    @Override
    @JsonGetter
    public String getAvatarUrl() { return _avatarUrl; }

    @Override
    public Avatar getAvatarHandler()
    {
        // Returns this same object, so the avatar URL, initials and hash all come from its own
        // fields.
        return this;
    }

    @Override
    public String getDisplayName()
    {
        // Joins the label and value with a colon, then trims. For example, label "Team" and value
        // "Blue" give "Team: Blue", while an empty value gives "Team:" because the trailing space
        // is removed.
        return ( _label + ": " + _value ).trim();
    }

    @Override
    public String getInitials()
    {
        // Initials cannot be generated from a property value
        return null;
    }

    @JsonGetter
    public String getLabel()
    {
        return _label;
    }

    @JsonGetter
    public int getOrganizationId()
    {
        // Unboxes the stored Integer, so the field must have been set before this is called.
        return _organizationId;
    }

    @JsonGetter
    public int getPosition()
    {
        return _position;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 to mean the parcel holds no file descriptors.
        return 0;
    }

    @JsonGetter
    public SearchHighlights getSearchHighlights()
    {
        return _searchHighlights;
    }

    @JsonGetter
    public int getTalkerPropertyKeyId()
    {
        return _talkerPropertyKeyId;
    }

    @JsonGetter
    public String getType()
    {
        return _type;
    }

    @JsonGetter
    public String getValue()
    {
        return _value;
    }

    @JsonGetter
    public String[] getValues()
    {
        // Returns the stored array itself, so changes made through the returned array change this
        // object.
        return _values;
    }

    public void setAvatarUrl( String avatarUrl ) { _avatarUrl = avatarUrl; }

    public void setLabel( String label )
    {
        _label = label;
    }

    public void setOrganizationId( int orgId )
    {
        _organizationId = orgId;
    }

    public void setPosition( int position )
    {
        _position = position;
    }

    public void setSearchHighlights( SearchHighlights searchHighlights )
    {
        _searchHighlights = searchHighlights;
    }

    public void setTalkerPropertyKeyId( int id )
    {
        _talkerPropertyKeyId = id;
    }

    public void setType( String type )
    {
        _type = type;
    }

    public void setValue( String value )
    {
        _value = value;
    }

    public void setValues( String[] values )
    {
        _values = values;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Write order: key id, value, label, organization id, position, type, avatar URL. The
        // Parcel constructor reads them back in the same sequence.
        dest.writeInt( _talkerPropertyKeyId );
        dest.writeString( _value );
        dest.writeString( _label );
        // writeInt takes a primitive, so the boxed field is unboxed here, with null written as 0.
        dest.writeInt(_organizationId != null ? _organizationId : 0);
        dest.writeInt(_position != null ? _position : 0);
        dest.writeString( _type );
        dest.writeString( _avatarUrl );
    }

    @SuppressWarnings( "unused" )
    public static final Parcelable.Creator<Properties> CREATOR = new Parcelable.Creator<Properties>()
    {
        @Override
        public Properties createFromParcel( Parcel in )
        {
            return new Properties( in );
        }

        @Override
        public Properties[] newArray( int size )
        {
            return new Properties[ size ];
        }
    };

    /**
     * Each setter stores its argument and returns the same Builder, so calls can be chained.
     */
    public static final class Builder
    {
        private String _avatarUrl;
        private String _label;
        private int _organizationId;
        private int _position;
        private SearchHighlights _searchHighlights;
        private int _talkerPropertyKeyId;
        private String _type;
        private String _value;
        private String[] _values;

        public Builder avatarUrl( String avatarUrl )
        {
            _avatarUrl = avatarUrl;
            return this;
        }

        public Properties build()
        {
            return new Properties();
        }

        public Builder label( String label )
        {
            _label = label;
            return this;
        }

        public Builder organizationId( int organizationId )
        {
            _organizationId = organizationId;
            return this;
        }

        public Builder position( int position )
        {
            _position = position;
            return this;
        }

        public Builder searchHighlights( SearchHighlights searchHighlights )
        {
            _searchHighlights = searchHighlights;
            return this;
        }

        public Builder talkerPropertyKeyId( int talkerPropertyKeyId )
        {
            _talkerPropertyKeyId = talkerPropertyKeyId;
            return this;
        }

        public Builder type( String type )
        {
            _type = type;
            return this;
        }

        public Builder value( String value )
        {
            _value = value;
            return this;
        }

        public Builder values( String[] values )
        {
            _values = values;
            return this;
        }
    }
}
