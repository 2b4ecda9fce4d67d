/*
 * Command that calls the controller's network-conditions setter with an empty profile name and a
 * duration of 0, ignoring the returned status.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ResetNetworkConditions extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.setNetworkConditions("", 0);
    }
}
