/*
 * Carries the payload of a refresh response as an Envelope: the current config, the linked
 * Salesforce account, the signed-in talker, favourite talkers and conversations, file providers,
 * relevant talkers and a phone number to confirm. Jackson reads each property through the
 * @JsonGetter methods and fills it through the matching setter. No field is derived from another,
 * so any property left unset stays null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class RefreshEnvelope extends Envelope {
    private Config _config;
    private SalesforceAccount _salesforceAccount;
    /**
     * The list setters keep the caller's list reference rather than a copy, so later changes to
     * that list show through the getters.
     */
    private List<Talker> _favoriteTalkers;
    private List<Conversation> _favoriteConversations;
    private List<FileProvider> _fileProviders;
    private List<Talker> _relevantTalkers;
    private Talker _talker;
    private String _phoneNumberToConfirm;

    @JsonGetter
    public Config getConfig() {
        return _config;
    }

    @JsonGetter
    public List<Conversation> getFavoriteConversations() {
        return _favoriteConversations;
    }

    @JsonGetter
    public List<Talker> getFavoriteTalkers() {
        return _favoriteTalkers;
    }

    @JsonGetter
    public List<FileProvider> getFileProviders() {
        return _fileProviders;
    }

    @JsonGetter
    public String getPhoneNumberToConfirm() {
        return _phoneNumberToConfirm;
    }

    @JsonGetter
    public List<Talker> getRelevantTalkers() {
        return _relevantTalkers;
    }

    public void setRelevantTalkers(List<Talker> relevantTalkers) {
        this._relevantTalkers = relevantTalkers;
    }

    @JsonGetter
    public SalesforceAccount getSalesforceAccount() {
        return _salesforceAccount;
    }

    @JsonGetter
    public Talker getTalker() {
        return _talker;
    }

    public void setConfig(Config config) {
        this._config = config;
    }

    public void setFavoriteConversations(List<Conversation> favoriteConversations) {
        this._favoriteConversations = favoriteConversations;
    }

    public void setFavoriteTalkers(List<Talker> favoriteTalkers) {
        this._favoriteTalkers = favoriteTalkers;
    }

    public void setFileProviders(List<FileProvider> fileProviders) {
        this._fileProviders = fileProviders;
    }

    public void setPhoneNumberToConfirm(String phoneNumberToConfirm) {
        this._phoneNumberToConfirm = phoneNumberToConfirm;
    }

    public void setSalesforceAccount(SalesforceAccount salesforceAccount) {
        this._salesforceAccount = salesforceAccount;
    }

    public void setTalker(Talker talker) {
        this._talker = talker;
    }
}
