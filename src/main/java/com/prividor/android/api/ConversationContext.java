package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

/**
 * Represents metadata that describes the conversational context
 *
 */
public class ConversationContext extends ResponseObject {
	
    /**
     * The getters name their JSON keys explicitly in snake case, such as external_id and
     * group_links.
     */
    private String _description;
    private String _externalId;
    /**
     * Both lists stay null until set, so their getters can return null.
     */
    private List<GroupLink> _groupLinks = null;
    /**
     * A primitive, so it is 0 after the no-argument constructor.
     */
    private long _id;
    private String _name;
    private String _provider;
    private String _resource;
    private List<Talker> _talkers = null;
    private String _url;
    
    public ConversationContext() {}
    
    /**
     * The lists are stored as passed, so the context and the caller share them.
     */
    public ConversationContext(long id, String externalId, String provider, String resource, String name, String description, String url, List<Talker> talkers, List<GroupLink> groupLinks) {
    	_id = id;
       	_externalId = externalId;
       	_provider = provider;
       	_resource = resource;
       	_name = name;
       	_description = description;
       	_url = url;
       	_talkers = talkers;
       	_groupLinks = groupLinks;
    }

    /**
    *
    * @return
    * A description of the context.
    */
    @JsonGetter("description")
    public String getDescription() {
       return _description;
    }

    /**
    *
    * @return
    * The external id of the context.
    */
    @JsonGetter("external_id")
    public String getExternalId() {
       return _externalId;
    }

    /**
    *
    * @return
    * The group links of the context.
    */
    @JsonGetter("group_links")
    public List<GroupLink> getGroupLinks() {
       return _groupLinks;
    }

    /**
    *
    * @return
    * The id of the context.
    */
    @JsonGetter("id")
    public long getId() {
       return _id;
    }

    /**
    *
    * @return
    * The name of the context.
    */
    @JsonGetter("name")
    public String getName() {
       return _name;
    }

    /**
     * 
     * @return
     * The provider of the context.
     */
    @JsonGetter("provider")
    public String getProvider() {
    	return _provider;
    }
    
    /**
     *
     * @return
     * The resource of the context.
     */
    @JsonGetter("resource")
    public String getResource() {
    	return _resource;
    }


    /**
    *
    * @return
    * The list of talkers related to the context.
    */
    @JsonGetter("talkers")
    public List<Talker> getTalkers() {
       return _talkers;
    }

    /**
    *
    * @return
    * The url of the context.
    */
    @JsonGetter("url")
    public String getUrl() {
       return _url;
    }

    public void setDescription(String description) {
       _description = description;
    }

    public void setExternalId(String externalId) {
       _externalId = externalId;
    }

    public void setGroupLinks(List<GroupLink> groupLinks) {
       _groupLinks = groupLinks;
    }

    public void setId(long id) {
       _id = id;
    }

    public void setName(String name) {
       _name = name;
    }

    public void setProvider(String provider) {
    	_provider = provider;
    }
    
    public void setResource(String resource) {
    	_resource = resource;
    }
    
    public void setTalkers(List<Talker> talkers) {
       _talkers = talkers;
    }

    public void setUrl(String url) {
       _url = url;
    }
}
