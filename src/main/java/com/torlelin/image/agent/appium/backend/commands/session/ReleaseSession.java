/*
 * Shared teardown for commands that end a session. It writes the report only if report options are
 * set, presses Home unless told not to, and clears network conditions when the store asks for it.
 * Afterwards it always releases the controller client and resets the command factory.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.google.common.collect.ImmutableMap;

abstract class ReleaseSession extends BaseCommand {
    protected void finishSession(boolean dontGoHome) {
        try {
            if (sessionStore.get(CapabilityReader::getReportOptions).isPresent()) {
                controller.generateReport(false);
            }
            if (!dontGoHome) {
                // Home is sent through the factory's DEVICE_ACTION command, with the same "action"
                // parameter that DeviceAction reads.
                commandFactory.createCommand(AppiumCommand.DEVICE_ACTION, ImmutableMap.of("action", "Home")).execute();
            }
            if (sessionStore.shouldClearNetworkConditions()) {
                commandFactory.createCommand(AppiumCommand.CLEAR_NETWORK_CONDITIONS).execute();
            }
        } finally {
            controller.releaseClient();
            commandFactory.reset();
        }
    }
}
