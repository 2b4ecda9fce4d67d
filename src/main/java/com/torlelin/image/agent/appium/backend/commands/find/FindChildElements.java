/*
 * Command that returns every element matching using/value under the parent given by id, scoped by
 * the parent's cached xpath; an empty list is returned as a normal result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.cache.CacheEntry;

public class FindChildElements extends ElementFinder {
    @Override
    protected void doExecute() {
        String id = getString("id");
        CacheEntry parentEntry = controller.getById(id);
        setResult(findElementsWithXpath(
            sessionStore.getElementContext(),
            parentEntry.getXpath(),
            getString("using"),
            getString("value")));
    }
}
