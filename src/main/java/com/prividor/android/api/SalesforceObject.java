/*
 * Models one record returned by the API: an id, a type string, a display type, a name, an optional
 * SalesforcePerson and an optional external id, each exposed to Jackson through its getter. The
 * type string drives a set of case-insensitive predicates, and these in turn decide whether the
 * record allows contact-style or group-style compose. getDisplayName, getEmailAddress and
 * getDomainEmail build display text either from the name or from the person's Talker. Equality and
 * hashing use only the id, type, name and person.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import app.core.util.StringUtils;
import app.model2.Contact;

public class SalesforceObject extends ResponseObject {
    private String _salesforceId;
    private String _type;
    private String _displayType;
    private String _name;
    private SalesforcePerson _salesforcePerson;
    private String _externalId;

    /**
     * These private type spellings are matched ignoring case against _type by the is* predicates.
     * Several spellings count as one kind: three for a service order and two for an installed
     * product.
     */
    private static final String SERVICEMAX_NEW_WORK_ORDER = "sfworkorder";
    private static final String SERVICEMAX_WORK_ORDER = "workorder";
    private static final String SERVICEMAX_SERVICE_ORDER = "SVMXC__Service_Order__c";
    private static final String SERVICEMAX_SHORT_INSTALLED_PRODUCT = "installedProduct";
    private static final String SERVICEMAX_INSTALLED_PRODUCT = "SVMXC__Installed_Product__c";
    private static final String SERVICEMAX_LOCATION = "SVMXC__Site__c";

    /**
     * The public type names are also compared ignoring case, so "account" or "ACCOUNT" both
     * satisfy isAccount.
     */
    public static final String ACCOUNT = "Account";
    public static final String CONTACT = "Contact";
    public static final String LEAD = "Lead";
    public static final String OPPORTUNITY = "Opportunity";

    public SalesforceObject() {
    }

    /**
     * Stores each argument exactly as given, with no checks, so any of them may be null.
     */
    public SalesforceObject(String salesforceId, String type, String displayType, String name, SalesforcePerson salesforcePerson, String externalId) {
        _salesforceId = salesforceId;
        _type = type;
        _displayType = displayType;
        _name = name;
        _salesforcePerson = salesforcePerson;
        _externalId = externalId;
    }

    /**
     * No explicit name is given, so Jackson serializes this property under the name it derives
     * from the getter.
     */
    @JsonGetter
    public String getExternalId() {
        return _externalId;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    @JsonGetter
    public String getSalesforceId() {
        return _salesforceId;
    }

    @JsonGetter
    public SalesforcePerson getSalesforcePerson() {
        return _salesforcePerson;
    }

    @JsonGetter
    public String getType() {
        return _type;
    }

    @JsonGetter
    public String getDisplayType() {
        return _displayType;
    }

    /**
     * A non-null _name wins, even when it is empty. Otherwise the Talker's first and last names
     * are passed through nullToEmpty, joined with a space and trimmed, so "Ann" and "Lee" give
     * "Ann Lee", and "Ann" with an empty last name gives "Ann". When there is no name and no
     * Talker, the result is "".
     */
    public String getDisplayName() {
        if (_name != null) {
            return _name;
        } else if (_salesforcePerson != null && _salesforcePerson.getTalker() != null) {
            Talker contact = _salesforcePerson.getTalker();
            return String.format("%s %s", StringUtils.nullToEmpty(contact.getFirstName()), StringUtils.nullToEmpty(contact.getLastName())).trim();
        } else {
            return "";
        }
    }

    /**
     * Returns null, not "", when no person or Talker is attached, which differs from
     * getDisplayName.
     */
    public String getEmailAddress() {
        if (_salesforcePerson != null && _salesforcePerson.getTalker() != null)
            return _salesforcePerson.getTalker().getAddress();
        else
            return null;
    }

    /**
     * Builds a suffix meant to follow a name: " - " plus the capitalized result of
     * Contact.domainOf on the Talker's address. The result stays "" when there is no person or
     * Talker, or when domainOf returns null, so callers can always append it.
     */
    public String getDomainEmail() {
        String domain = "";
        if (_salesforcePerson != null && _salesforcePerson.getTalker() != null) {
            Talker contact = _salesforcePerson.getTalker();
            String address = Contact.domainOf(contact.getAddress());
            if (address != null) {
                domain = String.format(" - %s", StringUtils.capitalize(address));
            }
        }
        return domain;
    }

    public void setExternalId(String externalId) {
        _externalId = externalId;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setSalesforceId(String salesforceId) {
        _salesforceId = salesforceId;
    }

    public void setSalesforcePerson(SalesforcePerson salesforcePerson) {
        _salesforcePerson = salesforcePerson;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setDisplayType(String displayType) {
        _displayType = displayType;
    }

    /**
     * Contact-style compose is offered only for the Contact and Lead types.
     */
    public boolean isContactComposeSupported() {
        return isContact() || isLead();
    }

    /**
     * Group compose covers the account, opportunity, service order, installed product and location
     * types. It also covers any record that has an external id, whatever its type, so a Contact
     * that has an externalId passes both this check and isContactComposeSupported.
     */
    public boolean isGroupComposeSupported() {
        return isAccount() || isOpportunity() || isServiceOrder() || isInstalledProduct()
                || isLocationObject() || isDefaultObject();
    }

    public boolean isAccount() {
        return ACCOUNT.equalsIgnoreCase(_type);
    }

    public boolean isContact() {
        return CONTACT.equalsIgnoreCase(_type);
    }

    public boolean isLead() {
        return LEAD.equalsIgnoreCase(_type);
    }

    public boolean isOpportunity() {
        return OPPORTUNITY.equalsIgnoreCase(_type);
    }

    public boolean isServiceOrder() {
        return SERVICEMAX_SERVICE_ORDER.equalsIgnoreCase(_type)
                || SERVICEMAX_WORK_ORDER.equalsIgnoreCase(_type)
                || SERVICEMAX_NEW_WORK_ORDER.equalsIgnoreCase(_type);
    }

    public boolean isInstalledProduct() {
        return SERVICEMAX_INSTALLED_PRODUCT.equalsIgnoreCase(_type)
                || SERVICEMAX_SHORT_INSTALLED_PRODUCT.equalsIgnoreCase(_type);
    }

    public boolean isLocationObject() {
        return SERVICEMAX_LOCATION.equalsIgnoreCase(_type);
    }

    /**
     * True whenever an external id is set, even if it is an empty string; _type is not consulted.
     */
    public boolean isDefaultObject() {
        return _externalId != null;
    }

    /**
     * Compares the id, type, name and person; _displayType and _externalId are ignored, so objects
     * that differ only in those fields are equal. The type comparison here is case-sensitive,
     * unlike the is* predicates, and the getClass check keeps a subclass instance from ever
     * equalling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SalesforceObject that = (SalesforceObject) o;

        if (_salesforceId != null ? !_salesforceId.equals(that._salesforceId) : that._salesforceId != null)
            return false;
        if (_type != null ? !_type.equals(that._type) : that._type != null) return false;
        if (_name != null ? !_name.equals(that._name) : that._name != null) return false;
        return !(_salesforcePerson != null ? !_salesforcePerson.equals(that._salesforcePerson) : that._salesforcePerson != null);
    }

    /**
     * Hashes the same four fields that equals compares, using the usual multiply-by-31 scheme, so
     * equal objects get equal hashes. The person's contribution comes from
     * SalesforcePerson.hashCode, which reads its Talker's fields.
     */
    @Override
    public int hashCode() {
        int result = _salesforceId != null ? _salesforceId.hashCode() : 0;
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (_salesforcePerson != null ? _salesforcePerson.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RemoteFile{" +
                "_salesforceId='" + _salesforceId + '\'' +
                ", _name='" + _name + '\'' +
                ", _type=" + _type +
                ", _salesforceTalker='" + _salesforcePerson + '\'' +
                '}';
    }
}
