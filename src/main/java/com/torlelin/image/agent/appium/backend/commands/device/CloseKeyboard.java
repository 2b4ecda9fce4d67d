/*
 * Command that asks the device controller to close the on-screen keyboard, with no parameters.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseKeyboard extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.closeKeyboard();
    }
}
