/*
 * Command that drags the element found by the "using"/"value" locator by the integer offsets
 * offsetX and offsetY.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.ResolvedLocator;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Drag extends BaseCommand {
    @Override
    protected void doExecute() {
        Locator locator = Locator.of(getString("using"), getString("value"));
        // The session's element context both resolves the locator and supplies the zone on the
        // next line, so the two always come from the same context.
        ResolvedLocator resolved = sessionStore.getElementContext().resolve(locator);
        String zone = sessionStore.getElementContext().getInfo().zone;
        // The resolved locator goes to the controller as a string, followed by a literal 0 and
        // then the two offsets.
        controller.drag(zone, resolved.toLocatorString(), 0, getInt("offsetX"), getInt("offsetY"));
    }
}
