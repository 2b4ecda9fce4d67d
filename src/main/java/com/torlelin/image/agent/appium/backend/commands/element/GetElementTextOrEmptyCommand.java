/*
 * Returns a cached element's text from controller.elementGetText and never fails: every error case
 * becomes an empty string.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class GetElementTextOrEmptyCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        try {
            CacheEntry entry = controller.getById(getString("id"));
            String zone = entry.getDriver().getInfo().zone;
            String text = controller.elementGetText(zone, entry.getPrefixedLocator(), 0).get("text").toString();
            setResult(text != null ? text : "");
        } catch (Exception e) {
            setResult("");
        }
    }
}
