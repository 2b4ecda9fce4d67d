/*
 * Command that swipes in the direction named by the "direction" parameter, passing the integer
 * offset and duration through unchanged to the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Swipe extends BaseCommand {
    @Override
    protected void doExecute() {
        int offset = getInt("offset");
        int duration = getInt("duration");

        controller.swipe(getString("direction"), offset, duration);
    }
}
