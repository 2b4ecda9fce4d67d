/*
 * Reads the attribute named by the name parameter from a cached element, translating the name
 * through AttributeMapper and the element's driver.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class GetElementAttributeCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        // Any failure, such as an unknown id or a missing attribute, leaves the result unset
        // instead of reporting an error.
        try {
            CacheEntry entry = controller.getById(getString("id"));
            setResult(getElementProperty(entry, AttributeMapper.query(getString("name"))));
        } catch (Exception ignored) {}
    }
}
