/*
 * Launches the session's web app from its bundle config, installing it first when it is not
 * preinstalled and an app path is set. The package reported by the install is stored in the
 * session as "bundleId". When reinstall is set, the app is then uninstalled and installed again.
 * The config is re-read before the launch by URL.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

import java.util.Map;

public class LaunchWebApp extends BaseCommand {

    @Override
    public void doExecute() {
        var appInfoOpt = sessionStore.find(CapabilityReader::getBundleConfig);
        if (!appInfoOpt.isPresent()) {
            return;
        }

        var appInfoInitial = appInfoOpt.get();

        // The URL is read before any install, and a configured URL is launched in preference to
        // the refreshed one.
        String url = appInfoInitial.appUrl;

        if (appInfoInitial.isPreinstalled()) {
            // Preinstalled apps are always closed first if they run, and not instrumented.
            controller.launch(appInfoInitial.appId, false, true);
        } else {
            if (appInfoInitial.appPath != null) {
                Map<String, Object> response = controller.install(appInfoInitial.appPath, appInfoInitial.instrumentApp, appInfoInitial.keepData);
                if (!"true".equals(String.valueOf(response.get("status")))) {
                    throw new STAppiumException(ErrorCode.UNHANDLED_ERROR);
                }

                String installedPackage = null;
                try {
                    // A response without "Package" throws NullPointerException here, so finally
                    // stores nothing and the command ends as an unknown error.
                    installedPackage = response.get("Package").toString();

                    // The reinstall's responses are not checked, and the session keeps the package
                    // from the first install.
                    if (appInfoInitial.reinstall) {
                        controller.uninstall(installedPackage);
                        controller.install(appInfoInitial.appPath, appInfoInitial.instrumentApp, appInfoInitial.keepData);
                    }

                } finally {
                    if (installedPackage != null) {
                        sessionStore.put("bundleId", installedPackage);
                    }
                }
            }

            var appInfoRefreshedOpt = sessionStore.find(CapabilityReader::getBundleConfig);
            if (!appInfoRefreshedOpt.isPresent()) {
                return;
            }

            var appInfoRefreshed = appInfoRefreshedOpt.get();

            if (url != null) {
                checkStatus(controller.launch(url, appInfoRefreshed.instrumentApp, appInfoRefreshed.stopIfRunning));
            } else if (appInfoRefreshed.appUrl != null) {
                checkStatus(controller.launch(appInfoRefreshed.appUrl, appInfoRefreshed.instrumentApp, appInfoRefreshed.stopIfRunning));
            }
        }
    }
}
