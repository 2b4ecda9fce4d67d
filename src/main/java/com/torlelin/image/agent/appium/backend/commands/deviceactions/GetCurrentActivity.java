/*
 * Returns the Current Activity entry of the controller's application-name map as a string, or an
 * empty string when that entry is missing.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

public class GetCurrentActivity extends BaseCommand {

    @Override
    protected void doExecute() {
        Map<String, Object> map = controller.getCurrentApplicationName();
        Object activityObj = map.get("Current Activity");
        String activity = activityObj == null ? "" : activityObj.toString();
        setResult(activity);
    }
}
