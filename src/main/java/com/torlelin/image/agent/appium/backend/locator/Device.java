package com.torlelin.image.agent.appium.backend.locator;

/**
 * The target a strategy locates elements in: the zone the controller is asked in ("NATIVE" or
 * "WEB") and whether the app is instrumented. dt, sessionId and name all hold the zone.
 */
public class Device {
    static final String NATIVE = "NATIVE";
    static final String WEB = "WEB";

    public final String dt;
    public final String sessionId;
    public final String name;
    final boolean instrumented;

    Device(String zone, boolean instrumented) {
        this.dt = zone;
        this.sessionId = zone;
        this.name = zone;
        this.instrumented = instrumented;
    }
}
