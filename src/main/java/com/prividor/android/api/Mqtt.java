/*
 * Carries the connection settings for an MQTT client: the broker host and port, the keep-alive
 * interval, the base and maximum sleep between connection retries, the clean-session flag and a
 * seconds-since-epoch value. Objects are filled either by Jackson through the setters and
 * annotated getters, or all at once by the seven-argument constructor. Equality and hashing cover
 * the same seven fields, so two objects built from identical settings compare equal and can share
 * a hash bucket.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Mqtt extends ResponseObject
{
    private String _host;
    /**
     * Every setting is boxed, so null stands for a value the response did not supply rather than
     * for zero or false.
     */
    private Integer _port;
    private Long _keepAliveInterval;
    private Long _connectionRetryBaseSleep;
    private Long _connectionRetryMaxSleep;
    private Boolean _cleanSession;
    private Long _secondsSinceEpoch;

    public Mqtt()
    {
    }

    /**
     * Stores each argument as given, with no checks, so any of the seven may be null.
     */
    public Mqtt( String host,
                 Integer port,
                 Long keepAliveInterval,
                 Long connectionRetryBaseSleep,
                 Long connectionRetryMaxSleep,
                 Boolean cleanSession,
                 Long secondsSinceEpoch )
    {
        _host = host;
        _port = port;
        _keepAliveInterval = keepAliveInterval;
        _connectionRetryBaseSleep = connectionRetryBaseSleep;
        _connectionRetryMaxSleep = connectionRetryMaxSleep;
        _cleanSession = cleanSession;
        _secondsSinceEpoch = secondsSinceEpoch;
    }

    @JsonGetter
    public Boolean getCleanSession()
    {
        return _cleanSession;
    }

    @JsonGetter
    public Long getConnectionRetryBaseSleep()
    {
        return _connectionRetryBaseSleep;
    }

    @JsonGetter
    public Long getConnectionRetryMaxSleep()
    {
        return _connectionRetryMaxSleep;
    }

    @JsonGetter
    public String getHost()
    {
        return _host;
    }

    @JsonGetter
    public Long getKeepAliveInterval()
    {
        return _keepAliveInterval;
    }

    @JsonGetter
    public Integer getPort()
    {
        return _port;
    }

    @JsonGetter
    public Long getSecondsSinceEpoch()
    {
        return _secondsSinceEpoch;
    }

    public void setCleanSession( Boolean cleanSession )
    {
        _cleanSession = cleanSession;
    }

    public void setConnectionRetryBaseSleep( Long connectionRetryBaseSleep )
    {
        _connectionRetryBaseSleep = connectionRetryBaseSleep;
    }

    public void setConnectionRetryMaxSleep( Long connectionRetryMaxSleep )
    {
        _connectionRetryMaxSleep = connectionRetryMaxSleep;
    }

    public void setHost( String host )
    {
        _host = host;
    }

    public void setKeepAliveInterval( Long keepAliveInterval )
    {
        _keepAliveInterval = keepAliveInterval;
    }

    public void setPort( Integer port )
    {
        _port = port;
    }

    public void setSecondsSinceEpoch( Long secondsSinceEpoch )
    {
        _secondsSinceEpoch = secondsSinceEpoch;
    }

    @Override
    public String toString()
    {
        // Lists all seven fields by their field names, printing null for unset ones.
        return "Mqtt{" + "_host='" + _host + '\'' + ", _port=" + _port + ", _keepAliveInterval=" + _keepAliveInterval + ", _connectionRetryBaseSleep=" + _connectionRetryBaseSleep + ", _connectionRetryMaxSleep=" + _connectionRetryMaxSleep + ", _cleanSession=" + _cleanSession + ", _secondsSinceEpoch=" + _secondsSinceEpoch + '}';
    }

    /**
     * Compares field by field with a null-safe test: two nulls match, while null against a value
     * fails. The instanceof check also returns false for a null argument.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( !( o instanceof Mqtt ) ) return false;

        Mqtt mqtt = ( Mqtt )o;

        if ( getHost() != null ? !getHost().equals( mqtt.getHost() ) : mqtt.getHost() != null ) return false;
        if ( getPort() != null ? !getPort().equals( mqtt.getPort() ) : mqtt.getPort() != null ) return false;
        if ( getKeepAliveInterval() != null ? !getKeepAliveInterval().equals( mqtt.getKeepAliveInterval() ) : mqtt.getKeepAliveInterval() != null )
            return false;
        if ( getConnectionRetryBaseSleep() != null ? !getConnectionRetryBaseSleep().equals( mqtt.getConnectionRetryBaseSleep() ) : mqtt.getConnectionRetryBaseSleep() != null )
            return false;
        if ( getConnectionRetryMaxSleep() != null ? !getConnectionRetryMaxSleep().equals( mqtt.getConnectionRetryMaxSleep() ) : mqtt.getConnectionRetryMaxSleep() != null )
            return false;
        if ( getCleanSession() != null ? !getCleanSession().equals( mqtt.getCleanSession() ) : mqtt.getCleanSession() != null )
            return false;
        // The last field is read directly rather than through its getter, which returns the same
        // value, and the negation turns the mismatch test into the method's result.
        return !( _secondsSinceEpoch != null ? !_secondsSinceEpoch.equals( mqtt._secondsSinceEpoch ) : mqtt._secondsSinceEpoch != null );

    }

    /**
     * Folds the seven fields in the same order as equals, with null contributing 0. For example,
     * if every field is null the result is 0; if only the port is 8, then 8 is multiplied by 31
     * once for each of the five later fields, giving 8 * 31^5 = 229033208.
     */
    @Override
    public int hashCode()
    {
        int result = getHost() != null ? getHost().hashCode() : 0;
        result = 31 * result + ( getPort() != null ? getPort().hashCode() : 0 );
        result = 31 * result + ( getKeepAliveInterval() != null ? getKeepAliveInterval().hashCode() : 0 );
        result = 31 * result + ( getConnectionRetryBaseSleep() != null ? getConnectionRetryBaseSleep().hashCode() : 0 );
        result = 31 * result + ( getConnectionRetryMaxSleep() != null ? getConnectionRetryMaxSleep().hashCode() : 0 );
        result = 31 * result + ( getCleanSession() != null ? getCleanSession().hashCode() : 0 );
        result = 31 * result + ( _secondsSinceEpoch != null ? _secondsSinceEpoch.hashCode() : 0 );
        return result;
    }
}
