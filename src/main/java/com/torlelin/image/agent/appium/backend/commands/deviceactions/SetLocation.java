/*
 * Reads latitude and longitude from the location map and passes them to the controller as decimal
 * strings, so 51.5 is sent as "51.5".
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

public class SetLocation extends BaseCommand {

    @Override
    protected void doExecute() {
        Map<String, Object> location = getMap("location");
        Double latitude = (Double) location.get("latitude");
        Double longitude = (Double) location.get("longitude");
        controller.setLocation(latitude + "", longitude + "");
    }
}
