/*
 * Reads a cached element's text using the default attribute of the element's driver and returns
 * the "text" entry of the property response.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class GetElementTextCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String property = "text";
        // The cast accepts a String or null. Any other value type in the response throws
        // ClassCastException.
        String value = (String) controller.elementGetProperty(entry.getDriver().getInfo().zone, entry.getPrefixedLocator(), 0, entry.getDriver().getAttribute().name).get(property);
        setResult(value);
    }
}
