/*
 * Reports whether a cached element is on screen. The result is true only when the mapped
 * "onScreen" property reads "true" in any letter case; anything else gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class IsElementOnScreenCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        setResult("true".equalsIgnoreCase(getElementProperty(entry, AttributeMapper.query("onScreen"))));
    }
}
