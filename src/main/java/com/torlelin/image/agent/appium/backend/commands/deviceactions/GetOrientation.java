/*
 * Reads the orientation property and returns portrait or landscape in lower case, whatever case
 * the device used.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetOrientation extends BaseCommand {

    @Override
    protected void doExecute() {
        String orientation = controller.getProperty("orientation").get("text").toString();
        // Any other value leaves the result unset.
        if ("portrait".equalsIgnoreCase(orientation)) {
            setResult("portrait");
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            setResult("landscape");
        }
    }
}
