/*
 * Read-only view of one item: id, timestamp, key, numeric type, a from-me flag and body text.
 */
package com.prividor.android.voice;

public interface ListItem
{
    long getId();
    long getTimestamp();
    long getKey();
    int getType();
    boolean isFromMe();
    String getBody();
}
