/*
 * Returns the integer width and height of a cached element, each read as a separate string
 * property through the driver's attribute mapping.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

public class GetElementSizeCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String width = getElementProperty(entry, AttributeMapper.query("width"));
        String height = getElementProperty(entry, AttributeMapper.query("height"));
        // For example, "320" and "48" give {width=320, height=48}. A non-integer value throws
        // NumberFormatException and leaves the result unset.
        int widthInt = Integer.parseInt(width);
        int heightInt = Integer.parseInt(height);
        setResult(ImmutableMap.of("width", widthInt, "height", heightInt));
    }
}
