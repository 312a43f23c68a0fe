/*
 * Bundles configuration values: phone numbers, a high-security flag, message edit and retention
 * periods, a mute-until string, permissions, real-time settings, and video, voice and voip call
 * settings. Every field is a plain getter and setter pair with no validation or conversion. Only
 * the edit period is a primitive, so it is the one field that can never be null.
 */
package com.prividor.android.api;

import com.prividor.android.api.config.VideoCall;
import com.prividor.android.api.config.VoiceCall;
import com.prividor.android.api.config.VoipCall;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class Config extends ResponseObject {
    private List<PrividorPhoneNumber> _prividorPhoneNumbers;
    /**
     * Boxed, so an unset value reads null rather than false.
     */
    private Boolean         _highSecurity;
    /**
     * Primitive long, unlike the retention period below. It cannot be null and reads 0 when never
     * set.
     */
    private long _maxMessageEditPeriod;
    private Long            _messageRetentionPeriod;
    /**
     * Kept as the raw string; nothing here parses it as a time.
     */
    private String          _muteUntil;
    private Permissions     _permissions;
    private RealTime        _realTime;
    private VideoCall       _videoCall;
    private VoiceCall  _voiceCall;
    private VoipCall  _voipCall;

    @JsonGetter
    public List<PrividorPhoneNumber> getPrividorPhoneNumbers() {
        return _prividorPhoneNumbers;
    }

    @JsonGetter
    public Boolean getHighSecurity() {
        return _highSecurity;
    }

    @JsonGetter
    public long getMaxMessageEditPeriod() {
        return _maxMessageEditPeriod;
    }

    @JsonGetter
    public Long getMessageRetentionPeriod() {
        return _messageRetentionPeriod;
    }

    @JsonGetter
    public String getMuteUntil() {
        return _muteUntil;
    }

    @JsonGetter
    public Permissions getPermissions() {
        return _permissions;
    }

    @JsonGetter
    public RealTime getRealTime() {
        return _realTime;
    }

    @JsonGetter
    public VideoCall getVideoCall() {
        return _videoCall;
    }

    @JsonGetter
    public VoiceCall getVoiceCall() {
        return _voiceCall;
    }

    @JsonGetter
    public VoipCall getVoipCall() {
        return _voipCall;
    }

    public void setPrividorPhoneNumbers(List<PrividorPhoneNumber> prividorPhoneNumbers) {
        _prividorPhoneNumbers = prividorPhoneNumbers;
    }

    public void setHighSecurity(Boolean highSecurity) {
        _highSecurity = highSecurity;
    }

    /**
     * The parameter shadows the field, so this. is required. Without it, the assignment would only
     * change the parameter and the field would keep its old value.
     */
    public void setMaxMessageEditPeriod(long _maxMessageEditPeriod) {
        this._maxMessageEditPeriod = _maxMessageEditPeriod;
    }

    public void setMessageRetentionPeriod(Long messageRetentionPeriod) {
        _messageRetentionPeriod = messageRetentionPeriod;
    }

    public void setMuteUntil(final String muteUntil) {
        _muteUntil = muteUntil;
    }

    public void setPermissions(Permissions permissions) {
        _permissions = permissions;
    }

    public void setRealTime(RealTime realTime) {
        _realTime = realTime;
    }

    public void setVideoCall(VideoCall videoCall) {
        this._videoCall = videoCall;
    }

    public void setVoiceCall(VoiceCall voiceCall) {
        this._voiceCall = voiceCall;
    }

    public void setVoipCall(VoipCall voipCall) {
        this._voipCall = voipCall;
    }

    @Override
    public String toString() {
        // Prints every field except muteUntil and voiceCall.
        return "Config{" +
                "_highSecurity=" + _highSecurity +
                ", _realTime=" + _realTime +
                ", _messageRetentionPeriod=" + _messageRetentionPeriod +
                ", _permissions=" + _permissions +
                ", _prividorPhoneNumbers=" + _prividorPhoneNumbers +
                ", _voipCall=" + _voipCall +
                ", _videoCall=" + _videoCall +
                ", _maxMessageEditPeriod=" + _maxMessageEditPeriod +
                '}';
    }
}
