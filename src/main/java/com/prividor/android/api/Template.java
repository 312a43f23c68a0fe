/*
 * Holds a template response made of an id, a header, an HTML body, an action array, a link and a
 * target, read by Jackson through its named getters. The header and actions can also be turned
 * into JSON strings with Gson, and TemplateInfo copies the public fields directly.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Template extends ResponseObject {

    public String _id;
    public Header _header;
    public String _htmlBody;
    public Actions[] _actions;
    public String _link;
    public String _target;

    @JsonProperty("actions")
    public Actions[] getActions() {
        return _actions;
    }
    /**
     * Serializes the whole action array with a fresh Gson instance, and a null array yields the
     * string "null"; TemplateInfo.buildActionsFromString reads this form back.
     */
    public String getActionsAsString(){
        Gson gson = new Gson();
        return gson.toJson(_actions);
    }

    @JsonProperty("header")
    public Header getHeader() {
        return _header;
    }

    public String getHeaderAsString(){
        Gson gson = new Gson();
        return gson.toJson(_header);
    }

    @JsonProperty("html_body")
    public String getHtmlBody() {
        return _htmlBody;
    }

    @JsonProperty("id")
    public String getId() {
        return _id;
    }

    @JsonProperty("link")
    public String getLink() {
        return _link;
    }

    @JsonProperty("target")
    public String getTarget() {
        return _target;
    }

    /**
     * Returns the same field as getHtmlBody but carries no JSON annotation.
     */
    public String gethtmlBody(){
        return _htmlBody;
    }


    public void setActions(Actions[] actions) {
        this._actions = actions;
    }

    public void setHeader(Header header) {
        this._header = header;
    }

    public void setHtmlBody(String htmlBody) {
        this._htmlBody = htmlBody;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setLink(String link) {
        _link = link;
    }

    public void setTarget(String target) {
        _target = target;
    }
}
