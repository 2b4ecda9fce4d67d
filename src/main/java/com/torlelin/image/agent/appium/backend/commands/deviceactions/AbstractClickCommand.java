package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

abstract class AbstractClickCommand {

    public void clickTarget(ControllerInterface controller, TouchAction button, ActionCallback callback) {
        Optional<TouchPoint> point = button.getPoint();

        if (button.isElement() && !point.isPresent()) {

            CacheEntry entry = controller.getById(button.getElementId());
            clickAt(controller, entry.getContext(), entry.getPrefixedLocator());

        } else if (!button.isElement() && point.isPresent()) {

            TouchPoint p = point.get();
            clickAt(controller, p.x, p.y);

        } else if (button.isElement() && point.isPresent()) {

            TouchPoint p = point.get();
            // offset is relative to the center of the element
            Map rect = (Map) callback.run(AppiumCommand.ELEMENT_GET_RECT, ImmutableMap.of("id", button.getElementId())).getResponse().value;
            Integer x = (Integer) rect.get("x");
            Integer y = (Integer) rect.get("y");
            Integer width = (Integer) rect.get("width");
            Integer height = (Integer) rect.get("height");
            int xPercent = x + width / 2;
            int yPercent = y + height / 2;
            clickAt(controller, xPercent + p.x, yPercent + p.y);
        }
    }

    protected abstract void clickAt(ControllerInterface controller, String context, String xpath);

    protected abstract void clickAt(ControllerInterface controller, int x, int y);
}
