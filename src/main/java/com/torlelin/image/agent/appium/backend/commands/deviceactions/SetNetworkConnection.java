/*
 * Applies a network_connection request: the type parameter becomes a NetworkType, and a switch
 * maps it to a fixed set of airplane_mode, wifi and mobile_data calls. Requests under any other
 * name return without doing anything.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

public class SetNetworkConnection extends BaseCommand {

    @Override
    protected void doExecute() {
        String name = getString("name");
        if (!"network_connection".equals(name)) {
            return;
        }
        Map<String, Object> parameters = getMap("parameters");
        // The type may arrive as a decimal string such as "2.0". It is parsed as a double and
        // rounded to the nearest whole number before lookup.
        NetworkType type = NetworkType.fromBitMask(Math.round(Double.parseDouble(parameters.get("type").toString())));
        switch (type) {
            case NONE:
                controller.setNetworkConnection("airplane_mode", false);
                controller.setNetworkConnection("wifi", false);
                controller.setNetworkConnection("mobile_data", false);
                break;
            case AIRPLANE:
                // Only airplane mode is switched on; wifi and mobile data keep their current
                // state.
                controller.setNetworkConnection("airplane_mode", true);
                break;
            case WIFI:
                controller.setNetworkConnection("airplane_mode", false);
                controller.setNetworkConnection("wifi", true);
                controller.setNetworkConnection("mobile_data", false);
                break;
            case DATA:
                controller.setNetworkConnection("airplane_mode", false);
                controller.setNetworkConnection("wifi", false);
                controller.setNetworkConnection("mobile_data", true);
                break;
            case ALL:
                controller.setNetworkConnection("airplane_mode", false);
                controller.setNetworkConnection("wifi", true);
                controller.setNetworkConnection("mobile_data", true);
                break;
        }
    }
}
