/*
 * Reads the device.time property text and reformats it with the given pattern, so the text must
 * already match that pattern to parse.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DeviceTimeFormatter {
    static String formatDeviceTime(ControllerInterface controller, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            Date date = sdf.parse(controller.getDeviceProperty("device.time").get("text").toString());
            return date == null ? "empty date" : sdf.format(date);
        } catch (ParseException e) {
            return "failed to return device time";
        }
    }
}
