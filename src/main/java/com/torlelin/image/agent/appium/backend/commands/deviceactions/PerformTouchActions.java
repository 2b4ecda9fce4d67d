/*
 * All chains press-wait-release are clicked one after another. Otherwise a two-chain pinch in or
 * pinch out is recognised, and any other shape does nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

public class PerformTouchActions
        extends AbstractTouchCommand {

    @Override
    protected void doExecute() {
        TouchAction[][] actions = parseJson("actions", TouchAction[][].class);
        // Every chain must be press-wait-release; each chain is clicked in turn.
        if (allPressWaitRelease(actions)) {
            for (TouchAction[] chain : actions) {
                performClick(chain);
            }
        } else if (isPinchIn(actions)) {
            performPinchIn(actions);
        } else if (isPinchOut(actions)) {
            performPinchOut(actions);
        }
    }
}
