/*
 * Resets the session's native app: it closes the app and clears its data. When reinstall is set
 * and an app path exists, it uninstalls and installs again. It then relaunches the app. Nothing
 * happens without an app configuration, and no controller response is status-checked.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ResetApp extends BaseCommand {

    @Override
    public void doExecute() {
        var appInfoOpt = sessionStore.find(CapabilityReader::getAppConfig);
        if (!appInfoOpt.isPresent()) {
            return;
        }

        var appInfoInitial = appInfoOpt.get();

        controller.applicationClose(appInfoInitial.packageName);
        controller.applicationClearData(appInfoInitial.packageName);
        if (appInfoInitial.reinstall && appInfoInitial.appPath != null) {
            // Uninstall uses the configured package name while install uses appPath, with
            // instrument and keepData both false.
            controller.uninstall(appInfoInitial.packageName);
            controller.install(appInfoInitial.appPath, false, false);
        }
        // Always relaunches by component name, closing the app first if it runs.
        controller.launch(appInfoInitial.getComponentName(), false, true);
    }
}
