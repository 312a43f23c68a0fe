/*
 * Pairs a Talker with a job title in an API response. Its equals and hashCode do not use the
 * Talker's own equality; they compare the title plus the Talker's first name, last name and
 * address. Two persons wrapping different Talker instances with those same values are therefore
 * equal, and SalesforceObject's equality and hashing rely on this.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforcePerson extends ResponseObject {
    private Talker _talker;
    private String _title;

    public SalesforcePerson() {
    }

    @JsonGetter
    public Talker getTalker() {
        return _talker;
    }

    @JsonGetter
    public String getTitle() {
        return _title;
    }

    public void setTalker(Talker talker) {
        _talker = talker;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Compares the title, then first name, last name and address, stopping at the first
     * difference. The _talker on both objects is dereferenced without a check, so both must have a
     * Talker set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SalesforcePerson that = (SalesforcePerson) o;

        if (_title != null ? !_title.equals(that._title) : that._title != null) return false;
        if (_talker.getFirstName() != null ? !_talker.getFirstName().equals(that._talker.getFirstName()) : that._talker.getFirstName() != null)
            return false;
        if (_talker.getLastName() != null ? !_talker.getLastName().equals(that._talker.getLastName()) : that._talker.getLastName() != null)
            return false;
        return !(_talker.getAddress() != null ? !_talker.getAddress().equals(that._talker.getAddress()) : that._talker.getAddress() != null);
    }

    /**
     * Hashes the same four values as equals, in the same order, so equal persons hash alike; each
     * null value contributes 0.
     */
    @Override
    public int hashCode() {
        int result = _title != null ? _title.hashCode() : 0;
        result = 31 * result + (_talker.getFirstName() != null ? _talker.getFirstName().hashCode() : 0);
        result = 31 * result + (_talker.getLastName() != null ? _talker.getLastName().hashCode() : 0);
        result = 31 * result + (_talker.getAddress() != null ? _talker.getAddress().hashCode() : 0);
        return result;
    }

    /**
     * Prints the Talker's three values under labels that name the getter calls used to read them.
     */
    @Override
    public String toString() {
        return "SalesforceTalker{" +
                "_title='" + _title + '\'' +
                ", _talker.getFirstName()='" + _talker.getFirstName() + '\'' +
                ", _talker.getLastName()=" + _talker.getLastName() +
                ", _talker.getAddress()='" + _talker.getAddress() + '\'' +
                '}';
    }
}
