/*
 * Closes the session's web app by its appUrl; with no bundle configuration, the command does
 * nothing and still succeeds.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseWebApp extends BaseCommand {

    @Override
    protected void doExecute() {
        sessionStore.find(CapabilityReader::getBundleConfig).ifPresent(appInfo -> controller.applicationClose(appInfo.appUrl));
    }
}
