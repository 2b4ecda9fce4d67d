package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class IsElementOnScreenCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String onScreen = getElementProperty(entry, AttributeMapper.query("onScreen"));
        boolean isOnScreen = "true".equalsIgnoreCase(onScreen);
        setResult(isOnScreen);
    }
}
