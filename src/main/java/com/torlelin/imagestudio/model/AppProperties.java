/*
 * Builds one shared, mutable settings instance when the class is first used. It loads
 * agent.properties from the classpath, then lets system properties replace values for keys the
 * file already has.
 */
package com.torlelin.imagestudio.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings: the shipped agent.properties, where a system property of the same key
 * wins.
 */
@SuppressWarnings("serial")
public final class AppProperties extends Properties {
    private static final AppProperties INSTANCE = new AppProperties();

    private AppProperties() {
        try (InputStream in = AppProperties.class.getResourceAsStream("/agent.properties")) {
            load(in);
        } catch (IOException | NullPointerException e) {
            // A missing resource reaches load as null and fails with NullPointerException, so it
            // ends here too. Thrown during class initialization, it reaches the first caller as
            // ExceptionInInitializerError.
            throw new IllegalStateException("Cannot read the settings agent.properties", e);
        }
        // Only keys present in the file are checked, so a system property with a new key is
        // ignored.
        for (String key : stringPropertyNames()) {
            String value = System.getProperty(key);
            if (value != null) {
                setProperty(key, value);
            }
        }
    }

    public static AppProperties getInstance() {
        return INSTANCE;
    }
}
