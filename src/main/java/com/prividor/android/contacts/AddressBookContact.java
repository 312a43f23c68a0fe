/*
 * Holds one address book entry with its id, display name, first and last name, photo URI, and
 * labelled emails and phones, and serialises them for API responses through Jackson. The entry is
 * built in steps: the constructor sets id, display name and photo, then setName, addEmail and
 * addPhone fill in the rest. Each email or phone is a LabeledValue that writes itself as a
 * one-field JSON object keyed by its label. Equality compares all fields with the lists in
 * insertion order, while hashCode uses sorted value lists, so contacts that are equal hash alike.
 */
package com.prividor.android.contacts;

import com.prividor.android.api.ResponseObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.util.Lists;

public final class AddressBookContact
        extends ResponseObject
{

    @JsonProperty private final List<LabeledValue> emails = Lists.newArrayList();
    @JsonProperty private final List<LabeledValue> phones = Lists.newArrayList();
    @JsonProperty private String contactId;
    @JsonProperty private String displayName;
    @JsonProperty private String firstName;
    @JsonProperty private String lastName;
    @JsonProperty private String photoUri;

    /** An address book entry as AddressBookContactsProvider reads it; its names, emails and phones follow. */
    AddressBookContact (String contactId, String displayName, String photoUri)
    {
        this.contactId = contactId;
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    /**
     * Names are set apart from the constructor; until this is called, both stay null, and equals,
     * hashCode and toString treat them as null.
     */
    void setName (String firstName, String lastName)
    {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Entries are appended in call order and duplicates are kept; that order matters to equals but
     * not to hashCode.
     */
    void addEmail (String label, String value)
    {
        emails.add(new LabeledValue(label, value));
    }

    void addPhone (String label, String value)
    {
        phones.add(new LabeledValue(label, value));
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final AddressBookContact that = (AddressBookContact) o;

        // Each field must match, with null matching only null; emails and phones compare label and
        // value pairs in order, so the same emails added in a different order make two contacts
        // unequal.
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
        {
            return false;
        }
        if (emails != null ? !emails.equals(that.emails) : that.emails != null)
        {
            return false;
        }
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
        {
            return false;
        }
        if (contactId != null ? !contactId.equals(that.contactId) : that.contactId != null)
        {
            return false;
        }
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
        {
            return false;
        }
        if (photoUri != null ? !photoUri.equals(that.photoUri) : that.photoUri != null)
        {
            return false;
        }
        return phones != null ? phones.equals(that.phones) : that.phones == null;
    }

    /**
     * Collects phone values without their labels and sorts them, so hashCode sees the same list
     * whatever the insertion order; a null value would make the sort throw NullPointerException.
     */
    private List<String> getPhoneNumbers ()
    {
        final List<String> list = new ArrayList<>(phones.size());
        for (final LabeledValue labeledValue : phones)
        {
            list.add(labeledValue.getValue());
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Returns a fresh sorted copy of the email values with labels dropped, so changing it leaves
     * the contact untouched; natural String order puts uppercase first, e.g. "Zed@x" before
     * "ann@x".
     */
    public List<String> getEmails ()
    {
        final List<String> temp = new ArrayList<>(emails.size());
        for (LabeledValue value : emails)
        {
            temp.add(value.getValue());
        }

        // order by alphabet
        Collections.sort(temp);
        return temp;
    }

    /**
     * Combines the fields with the usual 31 multiplier, but phones and emails add only their
     * sorted values, e.g. phones 555-2 then 555-1 hash the same as 555-1 then 555-2, which keeps
     * hashes equal for any contacts equals accepts.
     */
    @Override
    public int hashCode ()
    {
        int result = contactId != null ? contactId.hashCode() : 0;
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (photoUri != null ? photoUri.hashCode() : 0);
        result = 31 * result + (phones != null ? getPhoneNumbers().hashCode() : 0);
        result = 31 * result + (emails != null ? getEmails().hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        return result;
    }

    public String getPhotoUri ()
    {
        return photoUri;
    }

    @Override
    public String toString ()
    {
        return "AddressBookContact{" +
                "_id='" + contactId + '\'' +
                ", _displayName='" + displayName + '\'' +
                ", _firstName='" + firstName + '\'' +
                ", _lastName='" + lastName + '\'' +
                ", _photoUri='" + photoUri + '\'' +
                ", _emails=" + emails +
                ", _phones=" + phones +
                '}';
    }

    /**
     * One label and value pair; Jackson calls serialize for it because it implements
     * JsonSerializable.
     */
    public static final class LabeledValue implements JsonSerializable
    {
        private String label;
        private String value;

        LabeledValue (String label, String value)
        {
            this.label = label;
            this.value = value;
        }

        @Override
        public boolean equals (Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final LabeledValue that = (LabeledValue) o;

            if (label != null ? !label.equals(that.label) : that.label != null)
            {
                return false;
            }
            return value != null ? value.equals(that.value) : that.value == null;
        }

        @Override
        public int hashCode ()
        {
            int result = label != null ? label.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @Override
        public void serialize (JsonGenerator generator, SerializerProvider provider) throws IOException
        {
            generator.writeStartObject();
            generator.writeStringField(label, value);
            generator.writeEndObject();
        }

        @Override
        public void serializeWithType (JsonGenerator generator,
                                       SerializerProvider provider,
                                       TypeSerializer typeSerializer) throws IOException
        {
            throw new UnsupportedOperationException("UNIMPLEMENTED");
        }

        @Override
        public String toString ()
        {
            return "LabeledValue{" +
                    "_label='" + label + '\'' +
                    ", _value='" + value + '\'' +
                    '}';
        }

        public String getValue ()
        {
            return value;
        }
    }
}
