/*
 * Search response envelope that holds separate result lists of bulletin lists, conversations,
 * group folders, properties and talkers. Jackson reads each list through its getter, and each
 * setter replaces the list whole. Lists are stored as given, so a category that is never set stays
 * null.
 */
package com.prividor.android.api.admin;

import com.prividor.android.api.Envelope;
import com.prividor.android.api.Properties;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SearchEnvelope extends Envelope {
    private List<BulletinList> _bulletinLists;
    private List<SimpleConversation> _conversations;
    private List<GroupFolder> _groupFolders;
    private List<Properties> _properties;
    private List<SimpleTalker> _talkers;

    @JsonGetter
    public List<SimpleConversation> getConversations() {
        return _conversations;
    }

    @JsonGetter
    public List<GroupFolder> getGroupFolders() {
        return _groupFolders;
    }

    /**
     * Jackson takes the property name from the getter, so this list is keyed lists rather than
     * bulletinLists.
     */
    @JsonGetter
    public List<BulletinList> getLists() {
        return _bulletinLists;
    }

    @JsonGetter
    public List<Properties> getProperties() {
        return _properties;
    }

    @JsonGetter
    public List<SimpleTalker> getTalkers() {
        return _talkers;
    }

    public void setConversations(final List<SimpleConversation> conversations) {
        _conversations = conversations;
    }

    public void setGroupFolders(final List<GroupFolder> groupFolders) {
        _groupFolders = groupFolders;
    }

    public void setLists(final List<BulletinList> bulletinLists) {
        _bulletinLists = bulletinLists;
    }

    public void setProperties(final List<Properties> properties) {
        _properties = properties;
    }

    public void setTalkers(final List<SimpleTalker> talkers) {
        _talkers = talkers;
    }
}
