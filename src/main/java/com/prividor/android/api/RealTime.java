package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Groups the MQTT connection settings and the typing settings from a response. toString nests each
 * of them through their own toString.
 */
public class RealTime extends ResponseObject
{
    private Mqtt _mqtt;
    private Typing _typing;

    @JsonGetter
    public Mqtt getMqtt()
    {
        return _mqtt;
    }

    @JsonGetter
    public Typing getTyping()
    {
        return _typing;
    }

    public void setMqtt( Mqtt mqtt )
    {
        _mqtt = mqtt;
    }

    public void setTyping( Typing typing )
    {
        _typing = typing;
    }

    @Override
    public String toString()
    {
        return "Tower{" + "_mqtt=" + _mqtt + "_typing=" + _typing + '}';
    }
}
