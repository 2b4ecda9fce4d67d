/*
 * Command that collects a locator and swipe settings from its parameters and hands them to the
 * controller's swipe-while-not-found call. The call also receives the element context's zone and
 * the resolved locator string.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.ResolvedLocator;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SwipeWhileNotFound extends BaseCommand {

    @Override
    protected void doExecute() {
        Locator locator = Locator.of(getString("using"), getString("value"));
        // Resolution uses the session's element context, the same context that supplies the zone
        // below.
        ResolvedLocator resolved = sessionStore.getElementContext().resolve(locator);

        String direction = getString("direction");
        int offset = getInt("offset");
        int duration = getInt("duration");
        int delay = getInt("delay");
        int maxSwipeRounds = getInt("maxSwipeRounds");
        Boolean doClick = getBoolean("doClick");
        String zone = sessionStore.getElementContext().getInfo().zone;

        // The arguments follow the controller's order, with a literal 0 between the locator string
        // and the delay, as in Drag.
        controller.swipeWhileNotFound(direction, offset, duration, zone, resolved.toLocatorString(), 0, delay,
            maxSwipeRounds, doClick);
    }
}
