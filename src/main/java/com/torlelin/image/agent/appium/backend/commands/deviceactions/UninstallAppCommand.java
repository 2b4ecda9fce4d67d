/*
 * Uninstalls the app named by the bundleId parameter through the controller and sets no result.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class UninstallAppCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        String bundleId = getString("bundleId");
        controller.uninstall(bundleId);
    }
}
