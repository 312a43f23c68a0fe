/*
 * Models a user as returned by the API, with identity, name, contact, avatar, subscription, bot,
 * admin and status fields, most of them exposed to Jackson through getters. The single-value
 * constructors seed only an address or a first and last name and leave every other field null,
 * while the copy constructor takes all fields by reference. Values given to setTimestamp pass
 * through normalizeTimestamp, so the stored value may differ from what was passed. The nested
 * Subscription class names four subscription strings.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

import org.joda.time.DateTime;

public class Talker extends ResponseObject {
	/**
	 * Every field has a boxed or reference type, so null means not provided rather than false or
	 * zero.
	 */
	private Long _id;
	private String _address;
	private Boolean _verified;
	private String _firstName;
	private String _lastName;
	/**
	 * Only setTimestamp routes a value through normalizeTimestamp; the copy constructor takes the
	 * other talker's stored value as it is.
	 */
	private DateTime _timestamp;
	private Double _relevanceScore;
	private String _notificationMethod;
	private String _avatarUrl;
	private String _avatar;
	private String _visibility;
	private Boolean _personalAddress;
	private String _phoneNumber;
	private String _subscription;
    private Boolean _deactivated;
    private Boolean _muted;
    private String _propertiesSummary;
    /**
     * The organizations and properties lists are stored and returned as given, not copied, so
     * callers share them with this talker.
     */
    private List<Organization> _organizations;
    private List<Properties> _properties;
    private SearchHighlights _searchHighlights;
    private Boolean _bot;
    private Long _botId;
    private Boolean _admin;
    private Boolean _registered;
    private Status _status;
    /**
     * Serialized under the name work_address, not under a name derived from the getter.
     */
    private String _displayAddress;

    /**
     * Leaves every field null until setters fill them.
     */
    public Talker() {

    }

    /**
     * Sets only the address; the id and all other fields stay null.
     */
    public Talker(String address) {
        _address = address;
    }

    /**
     * Sets only the first and last name; every other field stays null.
     */
    public Talker(String firstName, String lastName) {
		_firstName = firstName;
		_lastName = lastName;
	}

	/**
	 * Copies all 26 fields by assignment, so the organizations and properties lists, the search
	 * highlights and the Status object are shared with the source, and a change to one of them
	 * through either talker shows in both. A null argument throws NullPointerException at the
	 * first field read.
	 */
	public Talker(Talker talker) {
		_id = talker._id;
        _address = talker._address;
		_verified = talker._verified;
		_firstName = talker._firstName;
		_lastName = talker._lastName;
		_timestamp = talker._timestamp;
        _relevanceScore = talker._relevanceScore;
        _notificationMethod = talker._notificationMethod;
        _avatarUrl = talker._avatarUrl;
        _avatar = talker._avatar;
        _personalAddress = talker._personalAddress;
        _phoneNumber = talker._phoneNumber;
        _subscription = talker._subscription;
        _deactivated = talker._deactivated;
        _muted = talker._muted;
        _propertiesSummary = talker._propertiesSummary;
        _organizations = talker._organizations;
        _properties = talker._properties;
        _searchHighlights = talker._searchHighlights;
        _bot = talker._bot;
        _botId = talker._botId;
        _status = talker._status;
        _displayAddress = talker._displayAddress;
        _visibility = talker._visibility;
        _admin = talker._admin;
        _registered = talker._registered;
	}

    @JsonGetter
    public String getAddress() {
        return _address;
    }

    @JsonGetter
    public Boolean getAdmin() {
        return _admin;
    }

    @JsonGetter
    public String getAvatar() {
        return _avatar;
    }

    @JsonGetter
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    /**
     * The explicit name fixes the JSON property as bot.
     */
    @JsonGetter ("bot")
    public Boolean getBot() { return _bot; }

    @JsonGetter
    public Long getBotId() { return _botId; }

    @JsonGetter
    public Boolean getDeactivated() {
        return _deactivated;
    }

    /**
     * Reads the display address but publishes it as work_address.
     */
    @JsonGetter ("work_address")
    public String getDisplayAddress() {
        return _displayAddress;
    }


    @JsonGetter
    public String getFirstName() {
        return _firstName;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getLastName() {
        return _lastName;
    }

    @JsonGetter
    public Boolean getMuted() {
        return _muted;
    }

    @JsonGetter
    public String getNotificationMethod() {
        return _notificationMethod;
    }

    @JsonGetter
    public List<Organization> getOrganizations() {
        return _organizations;
    }

    @JsonGetter
    public Boolean getPersonalAddress() {
        return _personalAddress;
    }

    @JsonGetter
    public String getPhoneNumber() {
        return _phoneNumber;
    }

    @JsonGetter
    public List<Properties> getProperties() { return _properties;
    }

    @JsonGetter
    public String getPropertiesSummary() {
        return _propertiesSummary;
    }

    @JsonGetter
    public Boolean getRegistered() {
        return _registered;
    }

    @JsonGetter
    public Double getRelevanceScore() {
        return _relevanceScore;
    }

    @JsonGetter
    public SearchHighlights getSearchHighlights() {
        return _searchHighlights;
    }

    @JsonGetter
    public Status getStatus() {
        return _status;
    }

    @JsonGetter
	public String getSubscription() {
		return _subscription;
	}

	@JsonGetter
	public DateTime getTimestamp() {
		return _timestamp;
	}

    @JsonGetter
	public Boolean getVerified() {
		return _verified;
	}

    @JsonGetter
	public String getVisibility() {
		return _visibility;
	}

    public void setAddress(String address) {
        _address = address;
    }


    public void setAdmin(Boolean admin) {
        _admin = admin;
    }

    public void setAvatar(String avatar) {
        _avatar = avatar;
    }

    public void setAvatarUrl(String avatarUrl) {
        _avatarUrl = avatarUrl;
    }

    public void setBot(Boolean bot) {
        _bot = bot;
    }

    public void setBotId(Long botId) {
        _botId = botId;
    }

    public void setDeactivated(Boolean deactivated) {
        _deactivated = deactivated;
    }

    public void setDisplayAddress(String displayAddress) {
        _displayAddress = displayAddress;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public void setId(Long id) {
        _id = id;
    }


    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public void setMuted(Boolean muted) {
        _muted = muted;
    }


    public void setNotificationMethod(String notificationMethod) {
        _notificationMethod = notificationMethod;
    }


    public void setOrganizations(List<Organization> organizations) {
        _organizations = organizations;
    }


    public void setPersonalAddress(Boolean personalAddress) {
        _personalAddress = personalAddress;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    public void setProperties(List<Properties> properties) {
        _properties = properties;
    }

    public void setPropertiesSummary(String propertiesSummary) {
        _propertiesSummary = propertiesSummary;
    }

    public void setRegistered(Boolean registered) {
        _registered = registered;
    }

    public void setRelevanceScore(Double relevanceScore) {
        _relevanceScore = relevanceScore;
    }

    public void setSearchHighlights(SearchHighlights searchHighlights) {
        _searchHighlights = searchHighlights;
    }

	public void setStatus(Status status) {
		_status = status;
	}

	public void setSubscription(String subscription) {
		_subscription = subscription;
	}

    /**
     * Stores the result of normalizeTimestamp, so getTimestamp may not return the instance passed
     * here.
     */
    public void setTimestamp(DateTime timestamp) {
        _timestamp = normalizeTimestamp(timestamp);
    }

    public void setVerified(Boolean verified) {
        _verified = verified;
    }

    /**
     * The parameter shadows the field, hence the explicit this.
     */
    public void setVisibility(String _visibility) {
        this._visibility = _visibility;
    }

    /**
     * Leaves out avatar, bot id, admin, registered and status, so two talkers that differ only in
     * those fields print the same.
     */
    @Override
    public String toString() {
        return "Talker{" +
                "_id=" + _id +
                ", _address='" + _address +
                "', _verified=" + _verified +
                ", _firstName='" + _firstName +
                "', _lastName='" + _lastName +
                "', _timestamp=" + _timestamp +
                ", _relevanceScore=" + _relevanceScore +
                ", _notificationMethod='" + _notificationMethod +
                "', _avatarUrl='" + _avatarUrl +
                "', _visibility='" + _visibility +
                "', _personalAddress=" + _personalAddress + "'" +
                ", _phoneNumber=" + _phoneNumber +
                ", _subscription=" + _subscription +
                ", _deactivated=" + _deactivated +
                ", _muted=" + _muted +
                ", _properties_summary=" + _propertiesSummary +
                ", _organizations" + _organizations +
                ", _properties="+ _properties +
                ", _searchHighlights="+ _searchHighlights +
                ", _bot=" + _bot +
                ", _displayAddress=" + _displayAddress +
                "}";
    }

    /**
     * An inner class used only to hold four constant strings, which can be read as
     * Talker.Subscription.PAID without any instance.
     */
    public class Subscription {
        public final static String DEMO = "demo";
        public final static String NONE = "none";
        public final static String PAID = "paid";
        public final static String TRIAL = "trial";

     }
}
