/*
 * Closes the session's native app by package name; with no app configuration, the command does
 * nothing and still succeeds.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseApp extends BaseCommand {

    @Override
    protected void doExecute() {
        sessionStore.find(CapabilityReader::getAppConfig).ifPresent(appInfo -> controller.applicationClose(appInfo.packageName));
    }
}
