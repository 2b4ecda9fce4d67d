/*
 * Reports the network state as a NetworkType bit mask built from up to three controller queries.
 * Airplane mode is checked first and wins outright. Otherwise the wifi and data flags together
 * choose ALL, WIFI, DATA or NONE.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetNetworkConnection extends BaseCommand {

    @Override
    protected void doExecute() {
        if ("true".equals(controller.getNetworkConnection(NetworkType.AIRPLANE.keyName).get("text").toString())) {
            setResult(NetworkType.AIRPLANE.bitMask);
        } else {
            // Only reached when airplane mode is not reported as exactly "true".
            boolean wifi = "true".equals(controller.getNetworkConnection(NetworkType.WIFI.keyName).get("text").toString());
            boolean data = "true".equals(controller.getNetworkConnection(NetworkType.DATA.keyName).get("text"));
            if (wifi && data) {
                setResult(NetworkType.ALL.bitMask);
            } else if (wifi) {
                setResult(NetworkType.WIFI.bitMask);
            } else if (data) {
                setResult(NetworkType.DATA.bitMask);
            } else {
                setResult(NetworkType.NONE.bitMask);
            }
        }
    }
}
