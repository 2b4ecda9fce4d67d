package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.Locator2;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Drag extends BaseCommand {
    @Override
    protected void doExecute() {
        Locator locator = Locator.of(getString("using"), getString("value"));
        // Resolving through the session's element context keeps the strategy the same as the find
        // commands.
        Locator2 locator2 = sessionStore.getElementContext().resolve(locator);
        String sessionId = sessionStore.getElementContext().getSession().sessionId;
        // The offsets come straight from the request without range checks.
        controller.drag(sessionId, locator2.toLocatorString(), 0, getInt("offsetX"), getInt("offsetY"));
    }
}
