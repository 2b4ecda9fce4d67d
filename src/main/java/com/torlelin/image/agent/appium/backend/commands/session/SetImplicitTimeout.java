/*
 * Command that sets the controller's default timeout to ms when type is "implicit" in any case;
 * other types return without error and change nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SetImplicitTimeout extends BaseCommand {
    @Override
    protected void doExecute() {
        String type = getString("type");
        int ms = getInt("ms");

        if ("implicit".equalsIgnoreCase(type)) {
            checkStatus(controller.setDefaultTimeout(ms));
        }
    }
}
