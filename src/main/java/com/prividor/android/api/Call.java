package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import org.joda.time.DateTime;

/**
 * Call record. The id is a boxed Long, so it stays null until set, unlike the primitive id in
 * Bulletin.
 */
public class Call extends ResponseObject {
    /**
     *  succeeded - problem-free termination of the conversation, routine ending of the communication between the two parties
     *
     *  missed - the call was put through to the other party, but there was no answer
     *
     *  failed - the call did not go through, one party tried to reach the other, but for some reason the call was not put through
     *
     *  declined - the recipient was notified of an incoming call, but did not answer communication
     */
    public enum CallStatus {
        /**
         * The constant names are lowercase, and Jackson maps enums by name by default. Renaming a
         * constant changes the value read and written.
         */
        succeeded,
        missed,
        failed,
        declined
    }

    /**
     * Same by-name mapping as CallStatus, so these lowercase names must stay as they are.
     */
    public enum CallType {
        phone,
        video,
        voip
    }

    private CallParticipant _creator;
    private DateTime        _endedAt;
    private Long            _id;
    private String          _phoneNumber;
    private CallParticipant _recipient;
    private DateTime        _startedAt;
    private CallStatus      _status;
    private String _token;
    private String _twilioConversationSid;
    private CallType        _type;
    /**
     * useLegacy - true if we want to maintain the older versions of calling APIs
     *
     * false if we want the newer version of calling APIs
     */
    private boolean _useLegacy;

    public Call() {
    }

    @JsonGetter
    public CallParticipant getCreator() {
        return _creator;
    }

    @JsonGetter
    public DateTime getEndedAt() {
        return _endedAt;
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getPhoneNumber() {
        return _phoneNumber;
    }

    @JsonGetter
    public CallParticipant getRecipient() {
        return _recipient;
    }

    @JsonGetter
    public DateTime getStartedAt() {
        return _startedAt;
    }

    @JsonGetter
    public CallStatus getStatus() {
        return _status;
    }

    @JsonGetter
    public String getToken() {
        return _token;
    }

    @JsonGetter
    public String getTwilioConversationSid() {
        return _twilioConversationSid;
    }

    @JsonGetter
    public CallType getType() {
        return _type;
    }

    @JsonGetter
    public boolean getUseLegacy() {
        return _useLegacy;
    }

    /**
     * Copies the id, type, status, start and end times and phone number of another call.
     *
     * @param call the call to copy from
     */
    public Call(Call call) {
        // In the copy, creator, recipient, token and the Twilio conversation sid stay null, and
        // useLegacy stays false.
        _id = call.getId();
        _type = call.getType();
        _status = call.getStatus();
        _startedAt = call.getStartedAt();
        _endedAt = call.getEndedAt();
        _phoneNumber = call.getPhoneNumber();
    }

    public void setCreator(CallParticipant creator) {
        _creator = creator;
    }

    public void setEndedAt(DateTime endedAt) {
        // Start and end times are passed through ResponseObject.normalizeTimestamp before storing.
        // The getters return the normalized value.
        endedAt = ResponseObject.normalizeTimestamp(endedAt);
        _endedAt = endedAt;
    }

    /**
     * A null id is accepted and kept as null.
     */
    public void setId(Long id) {
        _id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    public void setRecipient(CallParticipant recipient) {
        _recipient = recipient;
    }

    public void setStartedAt(DateTime startedAt) {
        startedAt = ResponseObject.normalizeTimestamp(startedAt);
        _startedAt = startedAt;
    }

    public void setStatus(CallStatus status) {
        _status = status;
    }

    public void setToken(String token) {
        _token = token;
    }

    public void setTwilioConversationSid(String twilioConversationSid) {
        _twilioConversationSid = twilioConversationSid;
    }

    public void setType(CallType type) {
        _type = type;
    }

    public void setUseLegacy(boolean useLegacy) {
        _useLegacy = useLegacy;
    }
}
