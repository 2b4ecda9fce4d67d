package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.Map;

public class IsAppInstalled extends BaseCommand {

    @Override
    protected void doExecute() {
        Map<String, Object> apps = controller.getInstalledApplications();
        String[] apps2 = (String[]) apps.get("textArray");
        // A missing or empty textArray means nothing is installed, so the answer is false.
        if (apps2 == null || apps2.length == 0) {
            setResult(false);
            return;
        }

        String app = getString("bundleId");
        // Installed entries are trimmed before comparing, but the bundleId is compared exactly as
        // sent.
        setResult(Arrays.stream(apps2).anyMatch(sentApp -> sentApp.trim().equals(app)));
    }
}
