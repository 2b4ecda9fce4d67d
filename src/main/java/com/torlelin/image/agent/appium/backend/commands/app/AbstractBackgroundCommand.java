/*
 * Sends the current app to the background by pressing Home. When the "seconds" parameter is
 * positive, it then sleeps that long and relaunches the given app, so seconds=3 sleeps 3000 ms
 * before the launch.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.concurrent.TimeUnit;

abstract class AbstractBackgroundCommand extends BaseCommand {

    protected void backgroundAndRelaunch(String appId) {
        controller.deviceAction("Home");
        // Zero or negative seconds leave the app in the background.
        var seconds = getInt("seconds");
        if (seconds > 0) {
            controller.sleep((int) TimeUnit.SECONDS.toMillis(seconds));
            controller.launch(appId, false, false);
        }
    }
}
