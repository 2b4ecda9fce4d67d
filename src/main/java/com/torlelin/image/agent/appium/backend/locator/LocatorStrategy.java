/*
 * AndroidLocatorStrategy implements it and ElementContext forwards to it; copyStrategy gives a
 * fresh strategy for the same Device.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * How one platform's element strings are made: locators become xpath or css strings over the
 * dump attributes, and client attribute names become dump attribute names.
 */
public interface LocatorStrategy {
    Attribute mapAttribute(AttributeQuery query);

    Attribute getTypeAttribute();

    ResolvedLocator toLocator(Locator spec);

    ElementContext copyStrategy();
}
