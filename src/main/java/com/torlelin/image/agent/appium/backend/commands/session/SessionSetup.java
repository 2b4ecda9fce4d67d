/*
 * Shared session configuration, run after the new SessionStore is installed in the command
 * factory. It applies capabilities in a fixed order: project base directory, reporter settings,
 * pass-through properties, screen orientation, network profile, a 1000 ms implicit timeout and
 * finally the app launch. Each step issued as a factory command must return success, or session
 * creation aborts with session-not-created.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.config.ReportOptions;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public abstract class SessionSetup extends BaseCommand {
    protected void configureSession(Map<String, Object> capabilities) {
        Optional<String> dir = CapabilityReader.getProjectBaseDirectory(capabilities);
        if (dir.isPresent()) {
            // This step goes through checkStatus on the controller's status rather than
            // requireSuccess, which covers only factory commands.
            checkStatus(controller.setProjectBaseDirectory(dir.get()));
        }

        Optional<ReportOptions> reportOptions = CapabilityReader.getReportOptions(capabilities);
        if (reportOptions.isPresent()) {
            controller.setReporter(reportOptions.get().format, reportOptions.get().directory, reportOptions.get().testName);
        } else {
            controller.setShowReport(false);
            controller.setShowPassImageInReport(false);
            controller.setSpeed("FAST");
        }

        // Each known capability becomes a controller property; a property that throws is only
        // logged, so one bad value does not stop the rest of setup.
        CapabilityReader.filterKnownCapabilities(capabilities)
            .forEach((key, value) -> {
                try {
                    controller.setProperty(key, value);
                } catch (Exception e) {
                    _log.error(String.valueOf(e), e);
                }
            });

        Optional<String> orientation = CapabilityReader.getOrientation(capabilities);
        if (orientation.isPresent()) {
            requireSuccess(commandFactory
                    .createCommand(AppiumCommand.SET_SCREEN_ORIENTATION, ImmutableMap.of("orientation", orientation.get()))
                    .execute(), "SET_SCREEN_ORIENTATION");
        }

        Optional<String> nvProfile = CapabilityReader.getNvProfile(capabilities);
        if (nvProfile.isPresent()) {
            // The profile is requested with an ms of 0, which SetNetworkProfile's duration check
            // accepts.
            requireSuccess(commandFactory
                    .createCommand(AppiumCommand.SET_NETWORK_CONDITIONS, ImmutableMap.of("profileName", nvProfile.get(), "ms", 0))
                    .execute(), "SET_NETWORK_CONDITIONS");
        }

        // The "implicit" type and 1000 ms match the parameters SetImplicitTimeout reads, and that
        // command acts only on the "implicit" type.
        requireSuccess(commandFactory
                .createCommand(AppiumCommand.SET_TIMEOUT, ImmutableMap.of("type", "implicit", "ms", 1000))
                .execute(), "SET_TIMEOUT");

        // Launch runs last, after orientation, network conditions and timeout are already in
        // place.
        requireSuccess(commandFactory
                .createCommand(AppiumCommand.LAUNCH_APP)
                .execute(), "LAUNCH_APP");
    }

    private void requireSuccess(CommandResult result, String commandName) {
        // The raw status is compared with the success code; any other value logs the command name
        // and status, then aborts session creation.
        if (result.status != ErrorCode.SUCCESS.statusCode) {
            _log.error("Failed creating exception because of filed " + commandName + ", status " + result.status);
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
    }
}
