/*
 * Shared base for element commands that read a single property. It asks the controller for a named
 * attribute of the element's prefixed locator within the element's zone, at index 0. It then
 * returns the response's "text" entry as a string.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.Attribute;
import com.torlelin.image.agent.appium.backend.locator.AttributeQuery;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

abstract class ElementPropertyCommand extends BaseCommand {

    protected String getElementProperty(CacheEntry entry, Attribute id) {

        return controller.elementGetProperty(entry.getDriver().getInfo().zone, entry.getPrefixedLocator(), 0, id.name)
                .get("text")
                .toString();
    }

    protected String getElementProperty(CacheEntry entry, AttributeQuery query) {

        // The query is resolved to a concrete Attribute by the element's own driver, so the
        // attribute name comes from the driver rather than the caller.
        Attribute id = entry.getDriver().getAttribute(query);
        return controller.elementGetProperty(entry.getDriver().getInfo().zone, entry.getPrefixedLocator(), 0, id.name)
                .get("text")
                .toString();
    }
}
