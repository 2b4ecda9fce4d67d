/*
 * Reads location_providers_allowed from secure settings, then sets the gps and network location
 * properties to the same value.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

public class SetLocationProviders extends BaseCommand {
    @Override
    protected void doExecute() {
        Map<String, Object> result = controller.run("settings get secure location_providers_allowed");
        String text = (String) result.get("text");
        // Turns location services off when any provider is allowed, otherwise on
        boolean reset = text != null && !text.trim().isEmpty();
        String value = reset ? "false" : "true";
        controller.setProperty("location.service.gps", value);
        controller.setProperty("location.service.network", value);
    }
}
