/*
 * Runs a single touch-action chain. Exact press-wait-release and press-wait-moveTo-release chains
 * are shortcut to one click or one drag. Any other chain is played action by action: press,
 * longPress and moveTo go to the step objects, while release, wait and tap are handled inline.
 * touchDown and touchUp are separate calls, so the chain order decides when contact starts and
 * ends.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.Optional;

public class PerformTouchSequence extends AbstractTouchCommand {
    /**
     * The step objects are created once per command and reused for every matching action;
     * commandFactory is passed to them as the callback.
     */
    private final AbstractClickCommand touchDownStep = new TouchDownStep();
    private final AbstractClickCommand moveStep = new MoveStep();
    private final AbstractClickCommand longPressStep = new LongPressStep();


    @Override
    protected void doExecute() {
        TouchAction[] actions = parseJson("actions", TouchAction[].class);
        if (isPressWaitRelease(actions)) {
            performClick(actions);
        } else if (isPressWaitMoveToRelease(actions)) {
            performDrag(actions);
        } else {
            // Actions with any other name are skipped.
            for (TouchAction action : actions) {
                if (action.isLongPress()) {
                    longPressStep.clickTarget(controller, action, commandFactory);
                } else if (action.isMoveTo()) {
                    moveStep.clickTarget(controller, action, commandFactory);
                } else if (action.isRelease()) {
                    controller.touchUp();
                } else if (action.isWait()) {
                    // A wait with no duration, or a zero or negative one, does not sleep.
                    int duration = action.getDurationOr(0);
                    if (duration > 0) {
                        controller.sleep(duration);
                    }
                } else if (action.isTap()) {
                    // Element only clicks the element, point only clicks the screen, both click at
                    // that offset inside the element, and neither does nothing.
                    Optional<TouchPoint> optional = action.getPoint();
                    if (action.isElement() && !optional.isPresent()) {
                        CacheEntry cacheEntry = controller.getById(action.getElementId());
                        controller.click(cacheEntry.getContext(), cacheEntry.getPrefixedLocator(),0, 1);
                    } else if (!action.isElement() && optional.isPresent()) {
                        TouchPoint point = optional.get();
                        controller.clickCoordinate(point.x, point.y, 1);
                    } else if (action.isElement() && optional.isPresent()) {
                        CacheEntry cacheEntry = controller.getById(action.getElementId());
                        TouchPoint point = optional.get();
                        controller.click(cacheEntry.getContext(), cacheEntry.getPrefixedLocator(),
                                0, 1, point.x, point.y);
                    }
                } else if (action.isPress()) {
                    touchDownStep.clickTarget(controller, action, commandFactory);
                }
            }
            // A longPress that ends the sequence is lifted here, as a lone long press.
            if (actions.length > 0 && actions[actions.length - 1].isLongPress()) {
                controller.touchUp();
            }
        }
    }
}
