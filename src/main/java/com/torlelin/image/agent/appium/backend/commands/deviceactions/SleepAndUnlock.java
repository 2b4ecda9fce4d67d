/*
 * Presses Power, waits the given number of seconds, then sends Unlock.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.concurrent.TimeUnit;

public class SleepAndUnlock extends BaseCommand {

    @Override
    protected void doExecute() {
        controller.deviceAction("Power");
        // Seconds are converted to milliseconds and cast to int, so 5 gives 5000.
        controller.sleep((int) TimeUnit.SECONDS.toMillis(getInt("seconds")));
        controller.deviceAction("Unlock");
    }
}
