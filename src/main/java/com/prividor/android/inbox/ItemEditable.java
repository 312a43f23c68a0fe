/*
 * Lets a list item report whether it can be edited.
 */
package com.prividor.android.inbox;

public interface ItemEditable {
    boolean isEditable();
}
