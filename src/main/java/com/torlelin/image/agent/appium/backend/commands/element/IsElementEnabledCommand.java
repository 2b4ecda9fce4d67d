package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class IsElementEnabledCommand extends ElementPropertyCommand {

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        String enabled = getElementProperty(entry, AttributeMapper.query("enabled"));
        boolean isEnabled = "true".equalsIgnoreCase(enabled);
        setResult(isEnabled);
    }
}
