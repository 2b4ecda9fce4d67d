/*
 * Sends the ENTER key token through controller.sendText without reading any parameter or targeting
 * an element.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class PressEnterCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        controller.sendText("{ENTER}");
    }
}
