/*
 * Reports whether the "bundleId" parameter exactly matches a trimmed entry in the controller's
 * "textArray" list of installed applications. A missing or empty list gives false without reading
 * the parameter.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.Map;

public class IsAppInstalled extends BaseCommand {

    @Override
    protected void doExecute() {
        Map<String, Object> response = controller.getInstalledApplications();
        String[] installedApps = (String[]) response.get("textArray");
        if (installedApps == null || installedApps.length == 0) {
            setResult(false);
            return;
        }

        String bundleId = getString("bundleId");
        setResult(Arrays.stream(installedApps).anyMatch(installedApp -> installedApp.trim().equals(bundleId)));
    }
}
