/*
 * Command that finds the first element matching using/value beneath a parent element given by id.
 * The parent's cached xpath scopes the search. With no match it reports a failed step and throws a
 * no-such-element error; otherwise the first element map becomes the result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.List;
import java.util.Map;

public class FindChildElement extends ElementFinder {
    @Override
    protected void doExecute() {
        String id = getString("id");
        CacheEntry parentEntry = controller.getById(id);
        List<Map<String, String>> elements = findElementsWithXpath(
            sessionStore.getElementContext().getCurrentContext(),
            parentEntry.getXpath(),
            getString("using"),
            getString("value")
        );

        // An empty list also covers a lookup error swallowed by ElementFinder.
        if (elements.size() == 0) {
            controller.report(findElementDescription(
                    getString("using"),
                    getString("value")),
                false
            );
            throw STAppiumException.newNoSuchElementException();
        }

        if (elements.size() == 2) {
        }

        setResult(elements.get(0));
    }
}
