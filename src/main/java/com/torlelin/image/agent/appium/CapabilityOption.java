/*
 * Lists the capability keys the session code reads, each paired with the value to use when a
 * client's capabilities lack that key.
 */
package com.torlelin.image.agent.appium;

/**
 * The capabilities a session reads, each with its key and the value a missing key reads as.
 */
public enum CapabilityOption {
    /**
     * A null default means the option counts as absent when not given.
     */
    APP("app", null),
    APP_PACKAGE("appPackage", null),
    APP_ACTIVITY("appActivity", null),
    BUNDLE_ID("bundleId", null),
    BROWSER_NAME("browserName", null),
    AUTOMATION_NAME("automationName", null),
    AUTO_WEBVIEW("autoWebview", null),
    /**
     * These defaults are the string "false", not a Boolean, so code reading them must accept a
     * string.
     */
    INSTRUMENT_APP("instrumentApp", "false"),
    FULL_RESET("fullReset", "false"),
    NO_RESET("noReset", "false"),
    DONT_STOP_APP_ON_RESET("dontStopAppOnReset", "false"),
    DONT_GO_HOME_ON_QUIT("dontGoHomeOnQuit", null),
    ORIENTATION("orientation", null),
    NV_PROFILE("nvProfile", null),
    PROJECT_BASE_DIRECTORY("projectBaseDirectory", null),
    REPORT_FORMAT("reportFormat", null),
    REPORT_DIRECTORY("reportDirectory", null),
    TEST_NAME("testName", null);

    public final String key;
    /**
     * Declared as Object, although every default here is a string or null.
     */
    public final Object defaultValue;

    CapabilityOption(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
