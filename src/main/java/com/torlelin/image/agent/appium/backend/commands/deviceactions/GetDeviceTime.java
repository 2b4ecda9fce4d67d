/*
 * Returns the device clock as date and time to the second, via DeviceTimeFormatter.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetDeviceTime extends BaseCommand {

    @Override
    protected void doExecute() {
        setResult(DeviceTimeFormatter.formatDeviceTime(controller,"yyyy-MM-dd HH:mm:ss"));
    }
}
