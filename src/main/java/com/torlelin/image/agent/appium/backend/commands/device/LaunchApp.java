package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class LaunchApp extends BaseCommand {
    @Override
    protected void doExecute() {
        // SessionSetup runs this command without parameters as its last setup step.
        controller.launch(getString("bundleId"), false, false);
    }
}
