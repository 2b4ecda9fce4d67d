/*
 * Step used for press actions: puts a touch down on an element locator or at screen coordinates,
 * without lifting it.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;

class TouchDownStep extends AbstractClickCommand {
    @Override
    protected void clickAt(ControllerInterface controller, String context, String locator) {
        controller.touchDown(context, locator, 0);
    }

    @Override
    protected void clickAt(ControllerInterface controller, int x, int y) {
        controller.touchDownCoordinate(x, y);
    }
}
