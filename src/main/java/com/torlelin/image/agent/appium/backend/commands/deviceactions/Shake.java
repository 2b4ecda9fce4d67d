/*
 * Asks the controller to shake the device; no parameters are read and no result is set.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Shake extends BaseCommand {

    @Override
    protected void doExecute() {
        controller.shake();
    }
}
