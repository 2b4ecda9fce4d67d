/*
 * Runs one fixed statusbar service call through the controller's run method and ignores its
 * output.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CollapseStatusBar extends BaseCommand {
    @Override
    protected void doExecute() {
        controller.run("adb shell service call statusbar 2");
    }
}
