/*
 * Returns a cached element's position as a map of integer x and y. Each coordinate is read as a
 * separate string property through the driver's attribute mapping.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

public class GetElementLocationCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String x = getElementProperty(entry, AttributeMapper.query("x"));
        String y = getElementProperty(entry, AttributeMapper.query("y"));
        // A non-integer value makes parseInt throw NumberFormatException, which propagates out of
        // doExecute with no result set.
        int xInt = Integer.parseInt(x);
        int yInt = Integer.parseInt(y);
        setResult(ImmutableMap.of("x", xInt, "y", yInt));
    }
}
