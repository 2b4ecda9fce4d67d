/*
 * Copies capabilities into a fresh map with the vendor prefix stripped from the keys; callers may
 * change the copy without touching the original.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import java.util.HashMap;
import java.util.Map;

public final class CapabilityNormalizer {
    private static final String VENDOR_PREFIX = "appium:";

    private CapabilityNormalizer() {
    }

    /**
     * A new mutable copy of the capabilities with the "appium:" vendor prefix taken off the keys,
     * so "appium:udid" reads as "udid". Null gives an empty map.
     */
    public static Map<String, Object> normalize(Map<String, Object> capabilities) {
        Map<String, Object> normalized = new HashMap<>();
        if (capabilities != null) {
            // When both 'udid' and 'appium:udid' are present, whichever the source map visits last
            // wins, so the result follows the source's iteration order. Values are put in as they
            // are.
            capabilities.forEach((key, value) -> normalized.put(
                    key.startsWith(VENDOR_PREFIX) ? key.substring(VENDOR_PREFIX.length()) : key, value));
        }
        return normalized;
    }
}
