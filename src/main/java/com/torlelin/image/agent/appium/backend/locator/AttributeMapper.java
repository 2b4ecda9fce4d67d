/*
 * Static factories for Attribute and AttributeQuery, whose constructors are package-private; every
 * call returns a new object.
 */
package com.torlelin.image.agent.appium.backend.locator;

public final class AttributeMapper {
    private AttributeMapper() {
    }

    public static Attribute forName(String name) {
        return new Attribute(name);
    }

    public static AttributeQuery query(String name) {
        return new AttributeQuery(name);
    }
}
