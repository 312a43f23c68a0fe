/*
 * Copies a Template's fields into a plain object that answers how a template can be opened:
 * whether it is clickable, whether it has an external target, a detail view or a link. The header
 * and actions also move to and from JSON strings with Gson, so they can be stored as text and
 * rebuilt with the static builders.
 */
package com.prividor.android.api;

import com.google.gson.Gson;

public class TemplateInfo {

    String _id;
    Header _header;
    String _htmlBody;
    Actions[] _actions;
    String _link;
    String _target;

    private static String TARGET_DETAIL = "details";
    private static String TARGET_EXTERNAL = "external";
    private static String TARGET_WEBVIEW_EXTERNAL = "webview_external";

    /**
     * Copies references, so the actions array and the header stay shared with the source Template.
     */
    public TemplateInfo(Template template) {
        _id = template._id;
        _header = template._header;
        _htmlBody = template._htmlBody;
        _actions = template._actions;
        _link = template._link;
        _target = template._target;
    }

    public Actions[] getActions() {
        return _actions;
    }

    public String getActionsAsString(){
        Gson gson = new Gson();
        return gson.toJson(_actions);
    }

    public Header getHeader() {
        return _header;
    }

    public String getHeaderAsString(){
        Gson gson = new Gson();
        return gson.toJson(_header);
    }

    public String getHtmlBody() {
        return _htmlBody;
    }

    public String getId() {
        return _id;
    }

    public String getLink() {
        return _link;
    }

    public String getTarget() {
        return _target;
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

    /**
     * True when the target is non-empty or a link is present; for example, a null target with the
     * link "x" is clickable through hasExternalLink.
     */
    public boolean isClickable() {
        return (_target != null && !_target.isEmpty()) || hasExternalLink();
    }

    /**
     * Because of compareToIgnoreCase, "EXTERNAL" matches while "webview_external" does not, since
     * the whole string must equal "external".
     */
    public boolean hasExternalTarget() {
        return _target != null &&
                _target.compareToIgnoreCase(TARGET_EXTERNAL) == 0;
    }

    public boolean hasExternalLink() {
        return _link != null && !_link.isEmpty();
    }

    /**
     * Likewise matches "details" in any letter case.
     */
    public boolean hasDetailView() {
        return _target != null &&
                _target.compareToIgnoreCase(TARGET_DETAIL) == 0;
    }

    /**
     * Reverses getActionsAsString; Gson returns null for a null input string and throws
     * JsonSyntaxException on malformed JSON.
     */
    public static Actions[] buildActionsFromString(String actions_str){
        Gson gson = new Gson();
        return gson.fromJson(actions_str,Actions[].class);
    }
    public static Header buildHeaderFromString(String header_str){
        Gson gson = new Gson();
        return gson.fromJson(header_str,Header.class);
    }

}
