/*
 * Command that launches the app named by the bundleId parameter, passing false for both remaining
 * launch flags.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class LaunchApp extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.launch(getString("bundleId"), false, false);
    }
}
