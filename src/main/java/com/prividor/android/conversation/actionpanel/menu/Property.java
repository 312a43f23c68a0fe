/*
 * A name and its value, read directly by PropertiesAdapter.
 */
package com.prividor.android.conversation.actionpanel.menu;

public class Property {
    String name;
    String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
