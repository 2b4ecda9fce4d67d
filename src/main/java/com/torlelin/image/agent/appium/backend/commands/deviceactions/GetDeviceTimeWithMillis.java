/*
 * Same as GetDeviceTime, but the pattern adds a comma and three-digit milliseconds.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetDeviceTimeWithMillis extends BaseCommand {
    @Override
    protected void doExecute() {
        setResult(DeviceTimeFormatter.formatDeviceTime(controller, "yyyy-MM-dd HH:mm:ss,SSS"));
    }
}
