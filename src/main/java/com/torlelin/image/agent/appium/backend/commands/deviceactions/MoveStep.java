/*
 * Step used for moveTo actions: moves the current touch to an element locator or to screen
 * coordinates.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;

class MoveStep extends AbstractClickCommand {
    @Override
    protected void clickAt(ControllerInterface controller, String context, String locator) {
        controller.touchMove(context, locator, 0);
    }

    @Override
    protected void clickAt(ControllerInterface controller, int x, int y) {
        controller.touchMoveCoordinate(x, y);
    }
}
