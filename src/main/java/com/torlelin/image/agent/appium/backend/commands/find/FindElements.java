/*
 * Command returning all matches for using/value as element maps; a lookup error yields an empty
 * list.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElements extends ElementFinder {
    @Override
    protected void doExecute() {
        setResult(findElements(
            sessionStore.getElementContext(),
            getString("using"),
            getString("value")
        ));
    }
}
