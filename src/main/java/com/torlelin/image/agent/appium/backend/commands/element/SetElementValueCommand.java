/*
 * Sends the unwrapped value parameter as text to a cached element at index 0 in its driver's zone.
 * For non-native drivers, it then closes the keyboard.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class SetElementValueCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String value = getUnwrappedString("value");
        String zone = entry.getDriver().getInfo().zone;
        controller.elementSendText(zone, entry.getPrefixedLocator(), 0, value);
        if (!entry.getDriver().isNative()) {
            // Reporting is turned off only around closing the keyboard and turned back on right
            // after, so the text entry itself is still reported.
            controller.setShowReport(false);
            controller.closeKeyboard();
            controller.setShowReport(true);
        }
    }
}
