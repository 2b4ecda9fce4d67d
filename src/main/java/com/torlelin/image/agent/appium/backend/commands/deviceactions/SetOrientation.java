/*
 * Sends the Landscape or Portrait device action for the orientation string, in any letter case,
 * and passes the returned status to checkStatus. Other strings do nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SetOrientation extends BaseCommand {

    @Override
    protected void doExecute() {
        String orientation = getString("orientation");
        if ("landscape".equalsIgnoreCase(orientation)) {
            checkStatus(controller.deviceAction("Landscape"));
        } else if ("portrait".equalsIgnoreCase(orientation)) {
            checkStatus(controller.deviceAction("Portrait"));
        }
    }
}
