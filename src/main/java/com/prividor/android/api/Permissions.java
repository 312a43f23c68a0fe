package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Holds two optional permission flags, for conversation sharing and rating reminders.
 */
public class Permissions extends ResponseObject
{
    /**
     * Boxed, so null means the server did not send the flag, which is distinct from false.
     */
    private Boolean _disableConversationSharing;
    private Boolean _ratingReminder;

    @JsonGetter
    public Boolean getDisableConversationSharing()
    {
        return _disableConversationSharing;
    }

    @JsonGetter
    public Boolean getRatingReminder()
    {
        return _ratingReminder;
    }

    public void setDisableConversationSharing( Boolean disableConversationSharing )
    {
        _disableConversationSharing = disableConversationSharing;
    }

    public void setRatingReminder( Boolean ratingReminder )
    {
        _ratingReminder = ratingReminder;
    }

    @Override
    public String toString()
    {
        // Prints both flags, showing null for any flag left unset.
        return "Permissions{" + "_disableConversationSharing=" + _disableConversationSharing + ", _ratingReminder=" + _ratingReminder + '}';
    }
}
