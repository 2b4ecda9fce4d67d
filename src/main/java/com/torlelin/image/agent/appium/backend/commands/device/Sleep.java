/*
 * Command that pauses through the controller for the number of milliseconds given in the ms
 * parameter.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Sleep extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.sleep(getInt("ms"));
    }
}
