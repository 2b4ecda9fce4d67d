/*
 * Per-session state between commands. Capabilities are read through reader functions and can be
 * written back, the element context is whatever was last set, and a flag records that network
 * conditions need clearing when the session ends.
 */
package com.torlelin.image.agent.appium.backend.session;

import com.torlelin.image.agent.appium.backend.locator.ElementContext;

import java.util.Map;
import java.util.function.Function;

/**
 * What a session keeps between its commands: the normalized capabilities, the element context
 * finds run in, and whether network conditions were changed.
 */
public class SessionStore {
    private final Map<String, Object> capabilities;
    /**
     * Null until setElementContext is first called.
     */
    private ElementContext elementContext;
    private boolean networkConditionsChanged = false;

    public SessionStore(Map<String, Object> capabilities) {
        // Keeps the caller's map itself, so put writes into that map and the caller sees the
        // change.
        this.capabilities = capabilities;
    }

    /**
     * Applies a reader (e.g. of CapabilityReader) to the current capabilities.
     */
    public <T> T get(Function<Map<String, Object>, T> reader) {
        return reader.apply(capabilities);
    }

    public <T> T find(Function<Map<String, Object>, T> reader) {
        // Gives the same result as get.
        return get(reader);
    }

    public void put(String key, Object value) {
        capabilities.put(key, value);
    }

    public ElementContext getElementContext() {
        return elementContext;
    }

    public void setElementContext(ElementContext elementContext) {
        this.elementContext = elementContext;
    }

    /**
     * Marks the session as running under changed network conditions, so they are cleared when it
     * ends.
     */
    public void refreshSession() {
        // Nothing here resets the flag, so it stays true for the rest of the session.
        networkConditionsChanged = true;
    }

    public boolean shouldClearNetworkConditions() {
        return networkConditionsChanged;
    }
}
