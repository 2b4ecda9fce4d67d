/*
 * Sends the unwrapped value to the controller with one sendText call per character, so an empty
 * value sends nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class TypeText extends BaseCommand {

    @Override
    protected void doExecute() {
        String value = getUnwrappedString("value");
        for (char c : value.toCharArray()) {
            controller.sendText(String.valueOf(c));
        }
    }
}
