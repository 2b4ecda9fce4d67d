/*
 * A command that asks the controller to close the on-screen keyboard and sets no result.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseKeyboard extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.closeKeyboard();
    }
}
