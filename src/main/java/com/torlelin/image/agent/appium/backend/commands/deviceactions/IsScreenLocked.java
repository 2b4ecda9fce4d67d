/*
 * Decides whether the screen counts as locked from three dumpsys queries run through the
 * controller. The result is true when the lock screen is showing, when either power suspend
 * blocker is not held, or when the screen is not fully on.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class IsScreenLocked extends BaseCommand {

    // Returns the value of the "name=value" token in space-separated dumpsys output, or null
    private static String findDumpsysValue(String text, String name) {
        try {
            // Splits on single spaces, so each token should be a name=value pair. A matching token
            // without '=' throws, and so does null text; the catch turns both into null.
            String[] tokens = text.trim().split(" ");
            for (String token : tokens) {
                String[] keyValue = token.trim().split("=");
                if (keyValue[0].equals(name)) {
                    return keyValue[1];
                }
            }
            return null;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            return null;
        }
    }

    @Override
    protected void doExecute() {
        String windowResult = (String) controller.run("dumpsys window | grep mShowingLockscreen").get("text");
        // A value that is missing or not exactly "true" counts as false, here and in the checks
        // below.
        boolean lockScreenShowing = "true".equals(findDumpsysValue(windowResult, "mShowingLockscreen"));
        String powerResult = (String) controller.run("dumpsys power | grep 'mHolding'").get("text");
        boolean holding = "true".equals(findDumpsysValue(powerResult, "mHoldingWakeLockSuspendBlocker"))
                && "true".equals(findDumpsysValue(powerResult, "mHoldingDisplaySuspendBlocker"));
        boolean screenOnFully = "true".equals(findDumpsysValue(
                (String) controller.run("dumpsys window | grep mScreenOnFully").get("text"), "mScreenOnFully"));
        setResult(lockScreenShowing || !holding || !screenOnFully);
    }
}
