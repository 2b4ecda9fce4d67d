/*
 * Immutable pair of zone and instrumentation flag, created by the ElementContext factories.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * The target a strategy locates elements in: the zone the controller is asked in ("NATIVE" or
 * "WEB") and whether the app is instrumented.
 */
public class Device {
    static final String NATIVE = "NATIVE";
    static final String WEB = "WEB";

    /**
     * Only the exact string NATIVE counts as native in ElementContext.isNative; every other zone
     * is treated as web.
     */
    public final String zone;
    final boolean instrumented;

    Device(String zone, boolean instrumented) {
        this.zone = zone;
        this.instrumented = instrumented;
    }
}
