package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class InstallApp extends BaseCommand {

    @Override
    protected void doExecute() {
        // instrument and keepData are both passed as false.
        controller.install(getString("appPath"), false, false);
    }

}
