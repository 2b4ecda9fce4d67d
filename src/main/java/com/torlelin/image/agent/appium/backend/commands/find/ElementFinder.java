/*
 * Shared lookup logic for the find commands. A locator built from using/value is resolved against
 * an element context. The controller then returns matching ids within that context's zone,
 * optionally scoped by a parent xpath. Each id is tagged with the context, and the ids are wrapped
 * as WebDriver element maps. Any exception is logged and becomes an empty list, so callers see
 * errors and no matches the same way.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.ResolvedLocator;
import com.torlelin.image.agent.appium.backend.locator.LocatorType;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class ElementFinder extends BaseCommand {

    // Wraps an element id into a WebDriver element reference.
    private static final Function<String, Map<String, String>> ELEMENT_MAPPER = v -> ImmutableMap.of("ELEMENT", v);

    /**
     * Locator types that checkLocatorType tests the locator's type against.
     */
    private static final List<LocatorType> LOCATOR_TYPES = Arrays.asList(
        LocatorType.TAG_NAME,
        LocatorType.CLASS_NAME,
        LocatorType.NAME,
        LocatorType.PARTIAL_LINK_TEXT,
        LocatorType.LINK_TEXT,
        LocatorType.XPATH,
        LocatorType.ACCESSIBILITY_ID,
        LocatorType.ID
    );

    static void checkLocatorType(Locator locator) {
        if (LOCATOR_TYPES.contains(locator.type)) {
        }
    }

    /**
     * Example: using "id" and value "ok" give "Find Element By id='ok'", the text reported when
     * nothing matches.
     */
    protected static String findElementDescription(String using, String value) {
        return "Find Element By " + using + "='" + value + "'";
    }

    protected List<Map<String, String>> findElements(ElementContext context, String using, String value) {
        // Delegates with an empty xpath; the child finders call findElementsWithXpath directly
        // with the parent's cached xpath instead.
        return findElementsWithXpath(context, "", using, value);
    }

    protected List<Map<String, String>> findElementsWithXpath(ElementContext context, String xpath, String using,
            String value) {
        Locator locator = Locator.of(using, value);
        checkLocatorType(locator);
        ResolvedLocator resolved = context.resolve(locator);
        try {
            // The context's resolved name and value are sent, not the raw parameters, and the
            // "ids" entry must be a String array or the cast below throws into the catch.
            Object elements = controller.findElements(context.getInfo().zone, xpath, resolved.name, resolved.value)
                    .get("ids");
            String[] ids = (String[]) elements;
            // Every id is tagged with the search context before any element map is returned.
            controller.setAppiumContextForAll(ids, context);
            return Arrays.stream(ids).map(ELEMENT_MAPPER)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Catching Exception here makes a controller error look exactly like an empty match
            // list to the caller.
            _log.error(String.valueOf(e), e);
            return new ArrayList<>();
        }
    }
}
