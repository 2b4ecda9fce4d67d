/*
 * Turns the session's app and reset capabilities into the flags that the launch, reset and quit
 * steps read.
 */
package com.torlelin.image.agent.appium.backend.config;

/**
 * The app a session works with, as the launch, reset and quit commands need it. A browser is
 * preinstalled, so its URL is the app id and nothing is installed for it.
 */
public class AppInfo {
    public final String appId;
    public final String appPath;
    public final boolean instrumentApp;
    public final boolean stopIfRunning;
    public final boolean keepData;
    public final boolean reinstall;
    public final boolean uninstallAfterSession;

    public AppInfo(String app, boolean instrumentApp, boolean fullReset, boolean noReset, String browserUrl,
                   boolean stopAppOnReset) {
        this.appId = browserUrl;
        this.appPath = app;
        this.instrumentApp = instrumentApp;
        // noReset wins over stopAppOnReset: with both true, stopIfRunning is false and keepData is
        // true.
        this.stopIfRunning = stopAppOnReset && !noReset;
        this.keepData = noReset;
        this.reinstall = fullReset;
        // fullReset drives both reinstall and uninstallAfterSession, so the two are always equal.
        this.uninstallAfterSession = fullReset;
    }

    public boolean isPreinstalled() {
        return appPath == null && appId != null;
    }
}
