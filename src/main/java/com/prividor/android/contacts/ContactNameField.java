/*
 * Names the two contact name fields, each with a string key, and maps keys back to fields.
 */
package com.prividor.android.contacts;

public enum ContactNameField {
    FIRST_NAME("firstName", "first_name"),
    LAST_NAME("lastName", "last_name");

    private String key;

    ContactNameField(String key, String column) {
        this.key = key;
    }

    public static ContactNameField defaultValue() {
        return LAST_NAME;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matching ignores case, and a null or unknown key yields LAST_NAME through defaultValue.
     */
    public static ContactNameField fromKey(String key) {
        if (FIRST_NAME.getKey().equalsIgnoreCase(key)) {
            return FIRST_NAME;
        } else if (LAST_NAME.getKey().equalsIgnoreCase(key)) {
            return LAST_NAME;
        } else {
            return defaultValue();
        }
    }
}
