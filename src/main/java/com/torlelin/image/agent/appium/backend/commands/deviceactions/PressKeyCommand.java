/*
 * Maps a numeric keycode parameter to a named device action and sends that name to the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Accepts the following parameters:
 * {@code keycode}: Number - the Android keycode of the key to be sent to the device.
 */
public class PressKeyCommand extends BaseCommand {

    /**
     * Only these keycodes are supported, and the string values are exactly what
     * controller.deviceAction receives.
     */
    private static final Map<Integer, String> KEYCODE_NAMES = new ImmutableMap.Builder<Integer, String>()
            .put(3, "Home")
            .put(4, "Back")
            .put(111, "Esc")
            .put(26, "Power")
            .put(224, "Wake")
            .put(82, "Menu")
            .put(132, "F2")
            .put(24, "Volume Up")
            .put(25, "Volume Down")
            .put(187, "Recent Apps")
            .build();

    @Override
    protected void doExecute() {

        int keyCode = getInt("keycode");
        String keyName = KEYCODE_NAMES.get(keyCode);
        // An unknown keycode, such as 66, returns silently without sending anything and without
        // setting a result.
        if (keyName == null) {
            return;
        }
        controller.deviceAction(keyName);
    }
}
