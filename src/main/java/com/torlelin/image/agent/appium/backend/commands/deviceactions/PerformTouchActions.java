package com.torlelin.image.agent.appium.backend.commands.deviceactions;

public class PerformTouchActions
        extends AbstractTouchCommand {

    @Override
    protected void doExecute() {
        TouchAction[][] actions = parseJson("actions", TouchAction[][].class);
        // Every chain must be press-wait-release, but only the first chain is clicked.
        if (allPressWaitRelease(actions)) {
            performClick(actions[0]);
        } else if (isPinchIn(actions)) {
            performPinchIn(actions);
        } else if (isPinchOut(actions)) {
            performPinchOut(actions);
        }
    }
}
