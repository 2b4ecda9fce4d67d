/*
 * Backgrounds the session's web app and relaunches it by its appUrl; with no bundle configuration
 * in the session, nothing happens.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;

public class BackgroundWebApp extends AbstractBackgroundCommand {

    @Override
    public void doExecute() {
        sessionStore.find(CapabilityReader::getBundleConfig).ifPresent((capabilityAppInfo -> backgroundAndRelaunch(capabilityAppInfo.appUrl)));
    }
}
