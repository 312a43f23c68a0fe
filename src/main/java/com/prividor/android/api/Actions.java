/*
 * Action entry in API responses with a payload, status, text, type and URL. Field visibility ANY
 * lets Jackson detect the package-private fields directly, and the JsonProperty getters fix the
 * JSON names to "payload", "status", "text", "type" and "url". The unannotated setters pair with
 * those properties by bean naming.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Actions extends ResponseObject {
    Payload _payload;
    String _status;
    String _text;
    String _type;
    String _url;

    @JsonProperty("payload")
    public Payload getPayload() {
        return _payload;
    }

    @JsonProperty("status")
    public String getStatus() {
        return _status;
    }

    @JsonProperty("text")
    public String getText() {
        return _text;
    }

    @JsonProperty("type")
    public String getType() {
        return _type;
    }

    @JsonProperty("url")
    public String getUrl() {
        return _url;
    }

    public void setPayload(Payload _payload) {
        this._payload = _payload;
    }

    public void setStatus(String _status) {
        this._status = _status;
    }

    public void setText(String _text) {
        this._text = _text;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public void setUrl(String _url) {
        this._url = _url;
    }


}
