/*
 * Command that passes the "action" parameter string unchanged to the controller's device action;
 * ReleaseSession runs it with "Home".
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class DeviceAction extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.deviceAction(getString("action"));
    }
}
