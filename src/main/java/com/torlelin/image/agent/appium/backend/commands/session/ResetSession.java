/*
 * Command that ends the session like QuitSession, but may first remove the Android app from the
 * session's app config. It clears the app's data and uninstalls it when the app is marked
 * uninstallAfterSession and dontGoHomeOnQuit is false.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.config.AndroidAppInfo;
import com.torlelin.image.agent.appium.backend.config.CapabilityReader;

import java.util.Optional;

public class ResetSession extends ReleaseSession {
    @Override
    protected void doExecute() {
        Optional<AndroidAppInfo> appInfo = sessionStore.get(CapabilityReader::getAppConfig);
        boolean dontGoHome = sessionStore.get(CapabilityReader.dontGoHomeOnQuit);
        // Data is cleared before uninstalling; when dontGoHome is true the app stays installed
        // even if uninstallAfterSession is set.
        if (!dontGoHome && appInfo.isPresent() && appInfo.get().uninstallAfterSession) {
            controller.applicationClearData(appInfo.get().packageName);
            controller.uninstall(appInfo.get().packageName);
        }
        finishSession(dontGoHome);
    }
}
