/*
 * Holds one cached element lookup: a fixed id and XPath, a context key that can change, the last
 * element data and an optional locator context. Static helpers scope an XPath under a base element
 * or pick one match by index.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ElementData;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;

import java.util.Objects;

public class CacheEntry {

    private final String id;
    private final String xpath;
    /**
     * Not final because setDriver replaces it with the driver's zone, which changes which lookups
     * match this entry.
     */
    private String context;
    private ElementData cachedValue;
    /**
     * Stays null until setDriver is called.
     */
    private ElementContext driver;

    CacheEntry(String id, String context, String xpath, ElementData cachedValue) {
        this.context = context;
        this.xpath = xpath;
        this.cachedValue = cachedValue;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ElementContext getDriver() {
        return driver;
    }

    public void setDriver(ElementContext driver) {
        this.driver = driver;
        // The driver must be non-null. Assigning it also re-keys the entry to the driver's zone.
        this.context = driver.getInfo().zone;
    }

    public String getContext() {
        return context;
    }

    public String getXpath() {
        return xpath;
    }

    public String getPrefixedLocator() { // xpath=(...)...
        return "xpath=" + xpath;
    }

    public void setCachedValue(ElementData cachedValue) {
        this.cachedValue = cachedValue;
    }

    public ElementData getCachedValue() {
        return cachedValue;
    }

    public void clearCachedValue() {
        this.cachedValue = null;
    }

    /**
     * An overload taking a context and an XPath, not an override of Object.equals; both fields are
     * compared null-safely.
     */
    public boolean equals(String context, String xpath) {
        return (Objects.equals(this.context, context) && Objects.equals(this.xpath, xpath));
    }

    public static String qualifyXpath(String baseElementXpath, String xpath) {
        if (baseElementXpath == null || baseElementXpath.trim().isEmpty()) {
            return xpath;
        } else {
            // Example: base "//list" and xpath "/item" give "(//list)/item"; a null or blank base
            // returns the xpath unchanged.
            return String.format("(%s)%s", baseElementXpath, xpath);
        }
    }

    public static String indexXpath(String xpath, int index) {
        // Example: xpath "//item" and index 2 give "(//item)[2]".
        return String.format("(%s)[%d]", xpath, index);
    }
}
