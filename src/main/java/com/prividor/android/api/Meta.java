package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Holds the metadata block of an API response: a code, several counts and totals, a last-page
 * flag, the oldest and newest cursors, and an optional error and warning. Jackson reads each field
 * through its annotated getter and fills it through the matching setter. Primitive fields default
 * to 0 or false when absent, and object fields default to null.
 */
public class Meta extends ResponseObject
{
    private int _code;
    private int _count;
    private int _groupedMessagesTotal;
    private int _total;
    private int _totalCount;
    private boolean _lastPage;
    private String _oldestCursor;
    private String _newestCursor;
    private ApiError _error;
    private ApiWarning _warning;

    @SuppressWarnings( "unused" )
    public Meta() {}

    /**
     * Sets only the code; every count stays 0, lastPage stays false, and the cursors, error and
     * warning stay null.
     */
    public Meta( int code ) { _code = code; }

    @JsonGetter
    public int getCode() { return _code; }

    @JsonGetter
    public int getCount() { return _count; }

    @JsonGetter
    public ApiError getError() { return _error; }

    /**
     * The only getter here with an explicit property name, so this field is written under the
     * snake_case key given rather than a name taken from the method.
     */
    @JsonGetter( value = "grouped_messages_total" )
    public int getGroupedMessagesTotal() { return _groupedMessagesTotal; }

    @JsonGetter
    public boolean getLastPage() { return _lastPage; }

    @JsonGetter
    public String getNewestCursor() { return _newestCursor; }

    @JsonGetter
    public String getOldestCursor() { return _oldestCursor; }

    @JsonGetter
    public int getTotal() { return _total; }

    @JsonGetter
    public int getTotalCount() { return _totalCount; }

    @JsonGetter
    public ApiWarning getWarning() { return _warning; }

    public void setCode( int code )
    {
        _code = code;
    }

    public void setCount( int count )
    {
        _count = count;
    }

    public void setError( ApiError error )
    {
        _error = error;
    }

    public void setGroupedMessagesTotal( int groupedMessagesTotal ) { _groupedMessagesTotal = groupedMessagesTotal; }

    public void setLastPage( boolean lastPage ) { _lastPage = lastPage; }

    public void setNewestCursor( String newestCursor ) { _newestCursor = newestCursor; }

    public void setOldestCursor( String oldestCursor ) { _oldestCursor = oldestCursor; }

    public void setTotal( int total ) { _total = total; }

    public void setTotalCount( int totalCount ) { _totalCount = totalCount; }

    public void setWarning( ApiWarning warning )
    {
        _warning = warning;
    }
}
