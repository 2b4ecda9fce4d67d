/*
 * Command that returns whatever the controller reports as devices information as its result,
 * taking no parameters.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetDevicesInformation extends BaseCommand {
    @Override
    protected void doExecute() {
        setResult(controller.getDevicesInformation());
    }
}
