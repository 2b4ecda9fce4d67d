/*
 * Extends AppInfo with appUrl, the address the iOS launch uses.
 */
package com.torlelin.image.agent.appium.backend.config;

/**
 * The iOS app of a session: addressed by its bundle id, or by the browser URL without one.
 */
public class WebAppInfo extends AppInfo {
    public final String appUrl;

    public WebAppInfo(String app, boolean instrumentApp, boolean fullReset, boolean noReset, String browserUrl,
                      boolean stopAppOnReset, String bundleId) {
        super(app, instrumentApp, fullReset, noReset, browserUrl, stopAppOnReset);
        // appId from the superclass stays the browser URL, while appUrl takes the bundle id first,
        // so the two can differ only when a bundle id is given.
        this.appUrl = bundleId != null ? bundleId : browserUrl;
    }
}
