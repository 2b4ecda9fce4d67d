/*
 * Immutable client-side attribute name; AndroidLocatorStrategy.mapAttribute lower-cases it before
 * matching.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * An attribute name as the client asks for it, before a strategy maps it to a dump attribute.
 */
public class AttributeQuery {
    public final String name;

    AttributeQuery(String name) {
        this.name = name;
    }
}
