/*
 * Sends an empty string as text to a cached element at index 0 in its driver's zone. It sets no
 * result and does no keyboard handling afterwards.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class TypeTextCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        controller.elementSendText(entry.getDriver().getInfo().zone, entry.getPrefixedLocator(), 0, "");
    }
}
