/*
 * Reads settings by SettingKey. getBoolean is true only for a value equal to true, ignoring case,
 * and false when the key is absent.
 */
package com.torlelin.imagestudio.model;

/**
 * Typed reads of the settings that AppProperties holds.
 */
public final class StudioSettings {
    private static final StudioSettings INSTANCE = new StudioSettings();

    public static StudioSettings getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(SettingKey key) {
        return Boolean.parseBoolean(AppProperties.getInstance().getProperty(key.key));
    }
}
