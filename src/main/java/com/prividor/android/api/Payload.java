package com.prividor.android.api;

/**
 * Carries only an action id string, which has no Jackson annotation.
 */
public class Payload extends ResponseObject
{
    String _actionId;

    public String getActionId()
    {
        return _actionId;
    }

    public void setActionId( String actionId )
    {
        _actionId = actionId;
    }
}
