package com.torlelin.image.agent.appium.backend.locator;

/**
 * The target a strategy locates elements in: the zone the controller is asked in ("NATIVE" or
 * "WEB") and whether the app is instrumented. zone and name both hold the zone.
 */
public class Device {
    static final String NATIVE = "NATIVE";
    static final String WEB = "WEB";

    public final String zone;
    public final String name;
    final boolean instrumented;

    Device(String zone, boolean instrumented) {
        this.zone = zone;
        this.name = zone;
        this.instrumented = instrumented;
    }
}
