/*
 * Turns a touch action into one click. The action can target a cached element, a raw screen point,
 * or a point offset from an element's center. clickTarget works out which case applies and passes
 * either a context-plus-locator pair or concrete coordinates to the two abstract clickAt overloads
 * that subclasses implement. In the offset case, the element's rectangle is fetched through the
 * supplied ActionCallback rather than through the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

abstract class AbstractClickCommand {

    public void clickTarget(ControllerInterface controller, TouchAction action, ActionCallback commandFactory) {
        Optional<TouchPoint> point = action.getPoint();

        // If the action has neither an element nor a point, none of the three branches runs and no
        // click happens.
        if (action.isElement() && !point.isPresent()) {

            // For an element with no point, the click is delegated by locator in the cached
            // entry's context, so no coordinates are computed here.
            CacheEntry entry = controller.getById(action.getElementId());
            clickAt(controller, entry.getContext(), entry.getPrefixedLocator());

        } else if (!action.isElement() && point.isPresent()) {

            TouchPoint p = point.get();
            clickAt(controller, p.x, p.y);

        } else if (action.isElement() && point.isPresent()) {

            TouchPoint p = point.get();
            // offset is relative to the center of the element
            Map rect = (Map) commandFactory.run(AppiumCommand.ELEMENT_GET_RECT, ImmutableMap.of("id", action.getElementId())).getResponse().value;
            Integer x = (Integer) rect.get("x");
            Integer y = (Integer) rect.get("y");
            Integer width = (Integer) rect.get("width");
            Integer height = (Integer) rect.get("height");
            // Example: a rect of x=100, y=200, width=50, height=30 gives a center of (125, 215),
            // and an offset point of (-5, 10) then clicks at (120, 225). Integer division drops
            // the half pixel when the size is odd.
            int centerX = x + width / 2;
            int centerY = y + height / 2;
            clickAt(controller, centerX + p.x, centerY + p.y);
        }
    }

    protected abstract void clickAt(ControllerInterface controller, String context, String locator);

    protected abstract void clickAt(ControllerInterface controller, int x, int y);
}
