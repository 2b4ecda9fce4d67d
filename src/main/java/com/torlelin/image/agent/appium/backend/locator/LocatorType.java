/*
 * Locator.of compares these names exactly, so clients must send the spelling here, spaces
 * included.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * The WebDriver locator strategies, each with the name clients send as "using".
 */
public enum LocatorType {
    ID("id"),
    ACCESSIBILITY_ID("accessibility id"),
    CLASS_NAME("class name"),
    TAG_NAME("tag name"),
    NAME("name"),
    LINK_TEXT("link text"),
    PARTIAL_LINK_TEXT("partial link text"),
    CSS("css selector"),
    XPATH("xpath");

    public final String strategyName;

    LocatorType(String strategyName) {
        this.strategyName = strategyName;
    }
}
