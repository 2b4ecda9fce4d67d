/*
 * Immutable wrapper around one attribute name; it is built through AttributeMapper.forName.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * An attribute name as the device dumps carry it.
 */
public class Attribute {
    public final String name;

    Attribute(String name) {
        this.name = name;
    }
}
