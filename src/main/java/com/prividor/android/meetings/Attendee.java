/*
 * Holds one meeting attendee as an id, an optional full name and an email address that the
 * constructor normalizes, and derives display, first and last names from those fields. equals and
 * hashCode both use all three fields, so two instances match only when the id, the name and the
 * normalized address all agree.
 */
package com.prividor.android.meetings;

import com.prividor.android.api.ResponseObject;
import com.fasterxml.jackson.annotation.JsonGetter;

import app.core.util.StringUtils;

public class Attendee extends ResponseObject {
    private final long id;
    private final String fullName;
    private final String email;

    public Attendee(long id, String fullName, String email) {
        this.id = id;
        this.fullName = fullName;
        // The address goes through StringUtils.trimToEmpty and is lowercased here, so getEmail,
        // equals and hashCode all see the normalized form.
        this.email = StringUtils.trimToEmpty(email).toLowerCase();
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attendee attendee = (Attendee) o;

        if (id != attendee.id) return false;
        if (email != null ? !email.equals(attendee.email) : attendee.email != null) return false;
        if (fullName != null ? !fullName.equals(attendee.fullName) : attendee.fullName != null)
            return false;

        return true;
    }

    public String getDisplayName() {
        if (fullName != null && !fullName.isEmpty()) {
            return fullName;
        }
        return this.email;
    }

    @JsonGetter
    public String getEmail() {
        return this.email;
    }

    /**
     * Splits at the first space: "Mary Ann Smith" gives "Mary", and a name with no space is
     * returned whole.
     */
    public String getFirstName() {
        if (fullName==null) return null;
        int index = fullName.indexOf(' ');
        if (index==-1) return fullName;
        else return fullName.substring(0, index);
    }

    /**
     * Keeps everything after the first space, trimmed: "Mary Ann Smith" gives "Ann Smith", while a
     * single-word name gives null.
     */
    public String getLastName() {
        if (fullName==null) return null;
        int index = fullName.indexOf(' ');
        if (index==-1) return null;
        else return fullName.substring(index).trim();
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (fullName != null ? fullName.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (fullName!=null && !fullName.isEmpty()) {
            return this.fullName;
        }
        return this.email;
    }

}
