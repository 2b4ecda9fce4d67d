/*
 * Command that returns the first element matching using/value in the session's element context.
 * With no match it reports a failed step to the controller and throws no-such-element.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.backend.commands.STAppiumException;

import java.util.List;
import java.util.Map;

public class FindElement extends ElementFinder {

    @Override
    protected void doExecute() {
        List<Map<String, String>> elements = findElements(
            sessionStore.getElementContext(),
            getString("using"),
            getString("value")
        );

        // Zero covers both a real miss and a lookup error already swallowed and logged by
        // ElementFinder.
        if (elements.size() == 0) {
            controller.report(
                findElementDescription(getString("using"),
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
