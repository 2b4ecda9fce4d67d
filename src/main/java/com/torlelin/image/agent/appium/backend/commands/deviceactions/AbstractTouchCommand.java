/*
 * Recognises common shapes of touch-action chains and turns each into one controller call. The
 * predicates check action names by position (press, wait, moveTo, release). The matching perform
 * method then reads x, y, ms and element options from fixed positions, so a perform method is only
 * meant to run after its predicate returned true. Clicks, drags and two-finger pinches all go to
 * the controller inherited from BaseCommand.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.Arrays;
import java.util.Optional;

abstract class AbstractTouchCommand extends BaseCommand {
    /**
     * True only for exactly three actions named press, wait, release in that order; any other
     * length or name fails.
     */
    public static boolean isPressWaitRelease(TouchAction[] actions) {
        return actions.length == 3
                && "press".equals(actions[0].action)
                && "wait".equals(actions[1].action)
                && "release".equals(actions[2].action);
    }

    /**
     * An empty outer array also passes, because allMatch is true when there are no elements.
     */
    public static boolean allPressWaitRelease(TouchAction[][] actions) {
        return Arrays.stream(actions).allMatch(AbstractTouchCommand::isPressWaitRelease);
    }

    /**
     * The press gives the target and the wait's ms option gives the hold time. An element with x
     * and y clicks at that offset inside the element, an element alone clicks the element, and x
     * and y alone click the screen. With neither, nothing is clicked, but the down time is still
     * set and reset.
     */
    protected void performClick(TouchAction[] actions) {
        Optional<Integer> optionalX = actions[0].findInt("x");
        Optional<Integer> optionalY = actions[0].findInt("y");
        Optional<String> optionalElement = actions[0].findOption("element");
        Optional<Integer> optionalMillis = actions[1].findInt("ms");
        // A missing ms sets a down time of 0.
        controller.setDefaultClickDownTime(optionalMillis.isPresent() ? optionalMillis.get() : 0);
        try {
            if (optionalElement.isPresent()) {
                CacheEntry cacheEntry = controller.getById(optionalElement.get());
                if (optionalX.isPresent() && optionalY.isPresent()) {
                    controller.click(cacheEntry.getContext(), cacheEntry.getPrefixedLocator(),
                            0, 1, optionalX.get(), optionalY.get());
                } else {
                    controller.click(cacheEntry.getContext(), cacheEntry.getPrefixedLocator(),
                            0, 1);
                }
            } else if (optionalX.isPresent() && optionalY.isPresent()) {
                controller.clickCoordinate(optionalX.get(), optionalY.get(), 1);
            }
        } finally {
            // Sets the down time back to -1 once the click returns or fails.
            controller.setDefaultClickDownTime(-1);
        }
    }


    protected boolean isPressWaitMoveToRelease(TouchAction[] actions) {
        return actions.length == 4
                && "press".equals(actions[0].action)
                && "wait".equals(actions[1].action)
                && "moveTo".equals(actions[2].action)
                && "release".equals(actions[3].action);
    }

    /**
     * Every x, y and ms must be present, since getInt does not handle a missing option. For
     * example press(100,500), wait ms=300, moveTo(100,200) gives dragCoordinates(100, 500, 100,
     * 200, 300).
     */
    protected void performDrag(TouchAction[] actions) {
        int x1 = actions[0].getInt("x");
        int y1 = actions[0].getInt("y");
        int duration = actions[1].getInt("ms");
        int x2 = actions[2].getInt("x");
        int y2 = actions[2].getInt("y");
        controller.dragCoordinates(x1, y1, x2, y2, duration);
    }

    /**
     * Only the first expectedTypes.length actions of each chain are compared, so callers check
     * both chains are at least that long first.
     */
    private static boolean actionsMatch(TouchAction[] actions1, TouchAction[] actions2, String... expectedTypes) {
        for (int i = 0; i < expectedTypes.length; i++) {
            String expectedType = expectedTypes[i];
            String type1 = actions1[i].action;
            String type2 = actions2[i].action;
            if (!expectedType.equals(type1) || !expectedType.equals(type2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when either action lacks the option, so two missing values never count as equal.
     */
    private static boolean sameIntOption(String name, TouchAction action1, TouchAction action2) {
        Optional<Integer> optional1 = action1.findInt(name);
        Optional<Integer> optional2 = action2.findInt(name);
        return optional1.isPresent() && optional2.isPresent() && optional1.get().equals(optional2.get());
    }

    /**
     * Same rule as sameIntOption, for string options such as element.
     */
    private static boolean sameStringOption(String name, TouchAction action1, TouchAction action2) {
        Optional<String> optional1 = action1.findOption(name);
        Optional<String> optional2 = action2.findOption(name);
        return optional1.isPresent() && optional2.isPresent() && optional1.get().equals(optional2.get());
    }

    /**
     * Two press, moveTo, release chains whose presses share one point and whose moves share an x.
     */
    protected boolean isPinchIn(TouchAction[][] actions) {
        return actions.length == 2 && actions[0].length == 3 && actions[1].length == 3
                && actionsMatch(actions[0], actions[1], "press", "moveTo", "release")
                && sameIntOption("x", actions[0][0], actions[1][0])
                && sameIntOption("y", actions[0][0], actions[1][0])
                && sameIntOption("x", actions[0][1], actions[1][1]);
    }

    public void performPinchIn(TouchAction[][] actions) {
        int centerX = actions[0][0].getInt("x");
        int centerY = actions[0][0].getInt("y");
        int startY = actions[0][1].getInt("y");
        int endY = actions[1][1].getInt("y");
        // Half the gap between the two moveTo y values; for example 300 and 700 give 200.
        int distance = (endY - startY) / 2;
        controller.pinch(false, centerX, centerY, distance, false);
    }

    /**
     * Presses must share an x, and the moves must either share both x and y or name the same
     * element.
     */
    protected boolean isPinchOut(TouchAction[][] actions) {
        return actions.length == 2 && actions[0].length == 3 && actions[1].length == 3
                && actionsMatch(actions[0], actions[1], "press", "moveTo", "release")
                && sameIntOption("x", actions[0][0], actions[1][0])
                && (sameIntOption("x", actions[0][1], actions[1][1])
                && sameIntOption("y", actions[0][1], actions[1][1])
                || sameStringOption("element", actions[0][1], actions[1][1]));
    }

    public void performPinchOut(TouchAction[][] actions) {
        int x1 = actions[0][0].getInt("x");
        int y1 = actions[0][0].getInt("y");
        int y2 = actions[1][0].getInt("y");
        // Midpoint between the two press y values. For example, y1=200 and y2=600 give midY=400
        // and a length of 200.
        int midY = (y2 - y1) / 2 + y1;
        controller.pinch(true, x1, midY, y2 - midY, false);
    }
}
