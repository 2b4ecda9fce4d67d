/*
 * Resets the session's web app with the same steps as the native reset, except that close, clear,
 * uninstall and launch are all keyed by appUrl. Nothing happens without a bundle configuration,
 * and no controller response is status-checked.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ResetWebApp extends BaseCommand {

    @Override
    public void doExecute() {
        var appInfoOpt = sessionStore.find(CapabilityReader::getBundleConfig);
        if (!appInfoOpt.isPresent()) {
            return;
        }

        var appInfoInitial = appInfoOpt.get();

        controller.applicationClose(appInfoInitial.appUrl);
        controller.applicationClearData(appInfoInitial.appUrl);
        if (appInfoInitial.reinstall && appInfoInitial.appPath != null) {
            controller.uninstall(appInfoInitial.appUrl);
            controller.install(appInfoInitial.appPath, false, false);
        }
        // Relaunches by URL without instrumenting, closing the app first if it runs.
        controller.launch(appInfoInitial.appUrl, false, true);
    }
}
