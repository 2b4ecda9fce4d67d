/*
 * Pairs each forwarded capability with the property key string the controller receives it under.
 */
package com.torlelin.image.agent.appium.backend.config;

/**
 * Capabilities that are forwarded to the controller as properties when a session is set up.
 */
public enum KnownCapability {
    LANGUAGE_PROPERTIES("language.properties"),
    IDENTIFICATION_ASYNC("identification.async"),
    LOCATION_SERVICE_GPS("location.service.gps"),
    LOCATION_SERVICE_NETWORK("location.service.network");

    public final String key;

    KnownCapability(String key) {
        this.key = key;
    }
}
