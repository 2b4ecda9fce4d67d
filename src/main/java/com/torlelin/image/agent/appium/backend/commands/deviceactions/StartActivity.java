/*
 * Starts an activity from the command's parameters in one controller call. Each string parameter
 * is read and blank values become null. All of them are then passed on, together with the inverted
 * dontStopAppOnReset flag and a fixed 10 * 1000L value.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class StartActivity extends BaseCommand {
    /**
     * These fields keep the values from the last doExecute and are overwritten on every run.
     */
    private String appPackage;
    private String appActivity;
    private String appWaitPackage;
    private String appWaitActivity;
    private boolean dontStopAppOnReset;
    private String intentAction;
    private String intentCategory;
    private String intentFlags;
    private String optionalIntentArguments;

    private static String nullIfBlank(String string) {
        // Whitespace-only strings count as blank, so "  " becomes null, while " a " is kept
        // unchanged.
        return string == null || string.trim().isEmpty() ? null : string;
    }

    @Override
    protected void doExecute() {
        appPackage = nullIfBlank(getString("appPackage"));
        appActivity = nullIfBlank(getString("appActivity"));
        appWaitPackage = nullIfBlank(getString("appWaitPackage"));
        appWaitActivity = nullIfBlank(getString("appWaitActivity"));
        dontStopAppOnReset = getBoolean("dontStopAppOnReset");
        intentAction = nullIfBlank(getString("intentAction"));
        intentCategory = nullIfBlank(getString("intentCategory"));
        intentFlags = nullIfBlank(getString("intentFlags"));
        optionalIntentArguments = nullIfBlank(getString("optionalIntentArguments"));
        controller.startActivity(appPackage, appActivity, appWaitPackage, appWaitActivity,
                intentAction, intentCategory, intentFlags, optionalIntentArguments,
                !dontStopAppOnReset, 10 * 1000L);
    }
}
