/*
 * Reads a CSS property of a cached element. It builds a JavaScript snippet that finds the element
 * by XPath and computes the property's effective value, then runs that snippet through the
 * controller in hybrid mode. Before embedding, the property name is converted to the camel-case
 * form used by style objects. The XPath is escaped for XPath and then for a JavaScript string
 * literal. The result is the value under "text" in the controller's response.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.locator.XPathBuilder;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class GetElementCssPropertyCommand extends BaseCommand {

    /**
     * Converts hyphenated CSS names to camel case and folds every float alias to cssFloat. For
     * example, "background-color" splits into ["background", "color"] and becomes
     * "backgroundColor". A vendor-prefixed name such as "-moz-foo" starts with a hyphen and is
     * kept unchanged. Null passes straight through.
     */
    private static String toCssPropertyName(String propertyName) {

        if (propertyName == null) {
            return propertyName;
        }
        String cssPropertyName = propertyName;
        if (!propertyName.startsWith("-")) { // not a vendor-specific property like -moz-foo
            String[] parts = propertyName.split("-");
            // A name with no hyphen splits into a single part and is returned as is.
            if (parts.length > 1) {
                cssPropertyName = parts[0] + Arrays.stream(parts).skip(1).map(w -> WordUtils.capitalize(w)).collect(Collectors.joining());
            }
        }
        // This check runs after the camel-case step and ignores case, so "float", "FLOAT" and
        // "styleFloat" all end up as "cssFloat".
        if ("float".equalsIgnoreCase(cssPropertyName) || "cssFloat".equalsIgnoreCase(cssPropertyName) || "styleFloat".equalsIgnoreCase(cssPropertyName)) {
            cssPropertyName = "cssFloat";
        }
        return cssPropertyName;
    }

    /**
     * Both values are placed inside double-quoted JavaScript string literals. The XPath is
     * ECMAScript-escaped so that quotes or backslashes in it cannot close the literal early. The
     * script prefers the computed style from the document's default view. Otherwise it falls back
     * to the cascaded style, which walks up the parent elements while the value is 'inherit'. Only
     * the first XPath match is used, and with no match, result stays an empty string.
     */
    private static String buildCssScript(String xPath, String propertyName) {

        propertyName = toCssPropertyName(propertyName);
        xPath = StringEscapeUtils.escapeEcmaScript(xPath);
        //@formatter:off
        String js = "var isElement1 = function(node, opt_tagName) {" +
                "    return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" +
                "};" +
                "var getParentElement1 = function(node) {" +
                "    var elem = node.parentNode;" +
                "    while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {" +
                "        elem = elem.parentNode;" +
                "    }" +
                "    return (isElement1(elem) ? elem : null);" +
                "};" +
                "var getOwnerDocument1 = function(node) {" +
                "    if (node == null) {" +
                "        return null;" +
                "    }" +
                "    return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" +
                "};" +
                "var getCascadedStyle_1 = function(elem, styleName) {" +
                "    var style = elem.currentStyle || elem.style;" +
                "    var value = style[styleName];" +
                "    if (!(value !== void 0)) {" +
                "        value = style.getPropertyValue(styleName);" +
                "    }" +
                "    if (value != 'inherit') {" +
                "        return (value !== void 0) ? value : null;" +
                "    }" +
                "    var parent = getParentElement1(elem);" +
                "    return parent ? getCascadedStyle_1(parent, styleName) : null;" +
                "};" +
                "var getComputedStyle1 = function(element, property) {" +
                "    var doc = getOwnerDocument1(element);" +
                "    if (doc.defaultView && doc.defaultView.getComputedStyle) {" +
                "        var styles = doc.defaultView.getComputedStyle(element, null);" +
                "        if (styles) {" +
                "            return styles[property] || styles.getPropertyValue(property) || '';" +
                "        }" +
                "    }" +
                "    return '';" +
                "};" +
                "var getEffectiveStyle1 = function(elem, styleName) {" +
                "    var style = getComputedStyle1(elem, styleName) || getCascadedStyle_1(elem, styleName);" +
                "    if (style === null) {" +
                "        return null;" +
                "    }" +
                "    return style;" +
                "};" +
                "var found = document.evaluate(\"" + xPath + "\", document, null, XPathResult.ANY_TYPE, null);" +
                "var element = found.iterateNext();" +
                "var result = '';" +
                "if (element != null) {" +
                "    result = getEffectiveStyle1(element, \"" + propertyName + "\")" +
                "}";
        //@formatter:on
        return js;
    }

    @Override
    protected void doExecute() {

        CacheEntry entry = controller.getById(getString("id"));
        // The cached XPath is escaped for XPath first, and buildCssScript then escapes it again
        // for JavaScript.
        String xpath = XPathBuilder.escapeXPath(entry.getXpath());
        String propertyName = getString("propertyName");
        String cssScript = buildCssScript(xpath, propertyName);
        // The controller receives the element's unescaped XPath and index 0 alongside the script.
        Object value = controller.hybridRunJavascript(entry.getXpath(), 0, cssScript).get("text");
        setResult(value);
    }
}
