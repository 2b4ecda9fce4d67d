/*
 * Parses the client's "using" string into a LocatorType and keeps the value as given.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * A locator as the client sent it: the strategy and the value.
 */
public class Locator {
    public final LocatorType type;
    public final String value;

    private Locator(LocatorType type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Example: using "accessibility id" and value "ok" gives an ACCESSIBILITY_ID locator. An
     * unknown strategy throws IllegalArgumentException.
     */
    public static Locator of(String using, String value) {
        for (LocatorType type : LocatorType.values()) {
            // An exact, case-sensitive match against the strategy names. A null "using" matches
            // none and also ends in IllegalArgumentException. The value is not checked.
            if (type.strategyName.equals(using)) {
                return new Locator(type, value);
            }
        }
        throw new IllegalArgumentException("Unsupported locator strategy " + using);
    }
}
