/*
 * Text helpers for xpath strings: converting between XCUITest and UIAutomation element names,
 * quoting values as XPath literals, and swapping quotes for JavaScript.
 */
package com.torlelin.image.agent.appium.backend.locator;

public final class XPathBuilder {
    private static final String XCUI_PREFIX = "XCUIElementType";
    private static final String UIA_PREFIX = "UIA";

    private XPathBuilder() {
    }

    /**
     * In UIAutomation mode the element names of XCUITest (XCUIElementTypeButton) become the UIA
     * names the dumps of old iOS versions carry (UIAButton); reverse turns UIA names back into
     * XCUITest names. Without UIAutomation the xpath is unchanged.
     */
    public static String convert(boolean uiAutomation, boolean reverse, String xpath) {
        if (!uiAutomation) {
            return xpath;
        }
        // The forward step replaces every occurrence anywhere, so //XCUIElementTypeButton gives
        // //UIAButton. The reverse step replaces UIA only at a name start followed by a capital,
        // so //UIAButton gives //XCUIElementTypeButton while MyUIAButton stays unchanged.
        return reverse ? xpath.replaceAll("(?<![\\w-])" + UIA_PREFIX + "(?=[A-Z])", XCUI_PREFIX)
                : xpath.replace(XCUI_PREFIX, UIA_PREFIX);
    }

    /**
     * Turns double quotes into single quotes, so the xpath can sit in a double-quoted JavaScript
     * string, unless it holds a single quote, which only double quotes can enclose.
     */
    public static String escapeXPath(String xpath) {
        return xpath.indexOf('\'') < 0 ? xpath.replace('"', '\'') : xpath;
    }

    /**
     * The value as an XPath string literal: in single quotes, in double quotes when it holds a
     * single quote, and joined by concat() when it holds both kinds.
     */
    public static String literal(String value) {
        // For example, ok gives 'ok' and it's gives "it's".
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // For example, a'b"c gives concat('a', "'", 'b"c'): each single quote closes the current
        // part, is added as a double-quoted piece, and then a new part opens.
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
