package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;

class LongPressStep extends AbstractClickCommand {
    private TouchAction touchAction;

    @Override
    public void clickTarget(ControllerInterface controller, TouchAction touchAction, ActionCallback callback){
        // The action is stored before delegating, because clickAt receives no action parameter but
        // needs the action's duration.
        this.touchAction = touchAction;
        super.clickTarget(controller, touchAction, callback);
    }


    @Override
    protected void clickAt(ControllerInterface controller, String context, String locator) {
        controller.touchDown(context, locator, 0);
        // Holds for the duration option, or 2000 ms when it is absent. A later release action lifts it,
        // or the end of the sequence when the long press is its last action.
        controller.sleep(touchAction.getDurationOr(2000));
    }

    @Override
    protected void clickAt(ControllerInterface controller, int x, int y) {
        controller.touchDownCoordinate(x, y);
        controller.sleep(touchAction.getDurationOr(2000));
    }
}
