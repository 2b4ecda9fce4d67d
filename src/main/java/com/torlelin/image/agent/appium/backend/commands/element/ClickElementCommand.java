/*
 * Clicks a cached element, looked up by the id parameter, by passing its prefixed locator and its
 * driver's zone to controller.click.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class ClickElementCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String zone = entry.getDriver().getInfo().zone;
        controller.click(zone, entry.getPrefixedLocator(), 0, 1);
    }
}
