/*
 * Launches the session's native app, installing it first when it is not preinstalled and an app
 * path is set. After an install, the reported package and main activity are written into the
 * session store. The app config is then re-read, so the launch uses the stored values. Install and
 * launch responses go through checkStatus, so a status other than true fails the command with
 * UNHANDLED_ERROR.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class LaunchApp extends BaseCommand {

    @Override
    public void doExecute() {
        var appInfoOpt = sessionStore.find(CapabilityReader::getAppConfig);
        if (!appInfoOpt.isPresent()) {
            return;
        }

        var appInfoInitial = appInfoOpt.get();

        // These are read before any install, so the later branch tests the configured values
        // rather than the ones the install reports.
        String appPackage = appInfoInitial.packageName;
        String appActivity = appInfoInitial.activityName;

        if (appInfoInitial.isPreinstalled()) {
            // The preinstalled path launches by appId and does not check the response status.
            controller.launch(appInfoInitial.appId, false, appInfoInitial.stopIfRunning);
        } else {
            if (appInfoInitial.appPath != null) {
                var response = controller.install(appInfoInitial.appPath, appInfoInitial.instrumentApp, appInfoInitial.keepData);
                checkStatus(response);

                String installedPackage = null;
                String installedActivity = null;
                try {
                    if (response.containsKey("Package")) {
                        installedPackage = response.get("Package").toString();
                    }

                    if (response.containsKey("Main Activity")) {
                        installedActivity = response.get("Main Activity").toString();
                    }
                } finally {
                    // Both keys are written only when both were read, so a response that lacks
                    // either key leaves the session unchanged.
                    if (installedPackage != null && installedActivity != null) {
                        sessionStore.put("appPackage", installedPackage);
                        sessionStore.put("appActivity", installedActivity);
                    }
                }
            }

            //session may change due to reinstallation, reload
            var appInfoRefreshedOpt = sessionStore.find(CapabilityReader::getAppConfig);
            if (!appInfoRefreshedOpt.isPresent()) {
                return;
            }

            var appInfoRefreshed = appInfoRefreshedOpt.get();

            // With package and activity configured, the refreshed ones are launched, since an
            // install may have reported others.
            if (appActivity != null && appPackage != null) {
                var app = appInfoRefreshed.getComponentName();
                checkStatus(controller.launch(app, appInfoRefreshed.instrumentApp, appInfoRefreshed.stopIfRunning));

            } else if (appInfoRefreshed.getComponentName() != null) {
                var app = appInfoRefreshed.getComponentName();
                checkStatus(controller.launch(app, appInfoRefreshed.instrumentApp, appInfoRefreshed.stopIfRunning));
            }
        }
    }
}
