/*
 * Lists the setting keys StudioSettings reads, each carrying its properties key string.
 */
package com.torlelin.imagestudio.model;

public enum SettingKey {
    LANG_PROPERTIES_ESCAPE_CHARACTERS("lang.properties.escapeCharacters");

    public final String key;

    SettingKey(String key) {
        this.key = key;
    }
}
