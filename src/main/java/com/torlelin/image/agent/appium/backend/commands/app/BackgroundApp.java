/*
 * Backgrounds the session's native app and relaunches it by component name; with no app
 * configuration in the session, nothing happens.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;

public class BackgroundApp extends AbstractBackgroundCommand {

    @Override
    public void doExecute() {
        sessionStore.find(CapabilityReader::getAppConfig).ifPresent((capabilityAppInfo -> backgroundAndRelaunch(capabilityAppInfo.getComponentName())));
    }
}
