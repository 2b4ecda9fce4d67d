/*
 * Sends the Unlock device action to the controller and sets no result.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Unlock extends BaseCommand {

    @Override
    protected void doExecute() {
        controller.deviceAction("Unlock");
    }
}
